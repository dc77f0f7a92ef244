/*
 * Keeps the notification module's settings and bookkeeping in one private SharedPreferences file,
 * reading each value with a fixed default and writing through apply. The notification preferences
 * are stored as seven separate keys and rebuilt into a NotificationPreferences object on every
 * read. clearNotificationCache drops only the two timestamps, while clearAllData wipes the file,
 * after which every getter returns its default again: user id -1, first-time true, all toggles
 * true and a 15-minute interval.
 */
package com.veldetix.notification.utils

import android.content.Context
import android.content.SharedPreferences

import com.veldetix.notification.data.NotificationPreferences

class PreferencesManager(context: Context) {
    /**
     * Every instance opens the same named file, so separate PreferencesManager objects read and
     * write the same values.
     */
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    companion object {
        // Renaming this points at a new, empty file and leaves all earlier values unread.
        private const val PREFS_NAME = "veldetix_notifications"
        
        // Keys
        private const val KEY_USER_ID = "user_id"
        private const val KEY_LAST_NOTIFICATION_CHECK = "last_notification_check"
        private const val KEY_LAST_NOTIFICATION_FETCH = "last_notification_fetch"
        private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
        private const val KEY_SOUND_ENABLED = "sound_enabled"
        private const val KEY_VIBRATION_ENABLED = "vibration_enabled"
        private const val KEY_CHECK_INTERVAL = "check_interval"
        private const val KEY_SHOW_ANNOUNCEMENT = "show_announcement"
        private const val KEY_SHOW_ALERT = "show_alert"
        private const val KEY_SHOW_MATCH_UPDATE = "show_match_update"
        private const val KEY_FIRST_TIME = "first_time"
    }
    
    // User Management
    fun getUserId(): Long {
        // -1 stands for no stored user, so a real id of -1 could not be told apart from an empty
        // store.
        return sharedPreferences.getLong(KEY_USER_ID, -1L)
    }
    
    fun setUserId(userId: Long) {
        // apply updates the in-memory copy at once and writes to disk in the background, so an
        // immediate getUserId already sees the new value.
        sharedPreferences.edit().putLong(KEY_USER_ID, userId).apply()
    }
    
    fun hasUserId(): Boolean {
        return getUserId() != -1L
    }
    
    // Notification Timing
    fun getLastNotificationCheck(): Long {
        // 0 is returned until a check time has been stored, or after clearNotificationCache.
        return sharedPreferences.getLong(KEY_LAST_NOTIFICATION_CHECK, 0L)
    }
    
    fun setLastNotificationCheck(timestamp: Long) {
        sharedPreferences.edit().putLong(KEY_LAST_NOTIFICATION_CHECK, timestamp).apply()
    }
    
    fun getLastNotificationFetch(): Long {
        return sharedPreferences.getLong(KEY_LAST_NOTIFICATION_FETCH, 0L)
    }
    
    fun setLastNotificationFetch(timestamp: Long) {
        sharedPreferences.edit().putLong(KEY_LAST_NOTIFICATION_FETCH, timestamp).apply()
    }
    
    // Notification Preferences
    fun getNotificationPreferences(): NotificationPreferences {
        // Each field falls back to its own default, so a missing key yields true for the toggles
        // and 15 * 60 * 1000 = 900000 ms for the interval.
        return NotificationPreferences(
            isEnabled = sharedPreferences.getBoolean(KEY_NOTIFICATIONS_ENABLED, true),
            soundEnabled = sharedPreferences.getBoolean(KEY_SOUND_ENABLED, true),
            vibrationEnabled = sharedPreferences.getBoolean(KEY_VIBRATION_ENABLED, true),
            checkInterval = sharedPreferences.getLong(KEY_CHECK_INTERVAL, 15 * 60 * 1000L),
            showAnnouncementNotifications = sharedPreferences.getBoolean(KEY_SHOW_ANNOUNCEMENT, true),
            showAlertNotifications = sharedPreferences.getBoolean(KEY_SHOW_ALERT, true),
            showMatchUpdateNotifications = sharedPreferences.getBoolean(KEY_SHOW_MATCH_UPDATE, true)
        )
    }
    
    fun saveNotificationPreferences(prefs: NotificationPreferences) {
        // All seven keys go through one editor, so they are applied together rather than one by
        // one.
        sharedPreferences.edit()
            .putBoolean(KEY_NOTIFICATIONS_ENABLED, prefs.isEnabled)
            .putBoolean(KEY_SOUND_ENABLED, prefs.soundEnabled)
            .putBoolean(KEY_VIBRATION_ENABLED, prefs.vibrationEnabled)
            .putLong(KEY_CHECK_INTERVAL, prefs.checkInterval)
            .putBoolean(KEY_SHOW_ANNOUNCEMENT, prefs.showAnnouncementNotifications)
            .putBoolean(KEY_SHOW_ALERT, prefs.showAlertNotifications)
            .putBoolean(KEY_SHOW_MATCH_UPDATE, prefs.showMatchUpdateNotifications)
            .apply()
    }
    
    // First time setup
    fun isFirstTime(): Boolean {
        // Stays true until setFirstTime(false) is called, and becomes true again after
        // clearAllData.
        return sharedPreferences.getBoolean(KEY_FIRST_TIME, true)
    }
    
    fun setFirstTime(isFirstTime: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_FIRST_TIME, isFirstTime).apply()
    }
    
    // Clear cache
    fun clearNotificationCache() {
        // User id, notification preferences and the first-time flag survive this, and both
        // timestamps read 0 afterwards.
        sharedPreferences.edit()
            .remove(KEY_LAST_NOTIFICATION_CHECK)
            .remove(KEY_LAST_NOTIFICATION_FETCH)
            .apply()
    }
    
    fun clearAllData() {
        sharedPreferences.edit().clear().apply()
    }
}
