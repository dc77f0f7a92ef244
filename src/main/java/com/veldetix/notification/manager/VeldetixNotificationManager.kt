/*
 * A single shared manager that ties the notification repository, stored preferences, session
 * cookies and a real-time service into one entry point for the notification feature. Building it
 * registers four notification channels. initialize() then finds a user ID (stored, taken from the
 * session, or awaited in the background) and starts the real-time connection. Items arriving on
 * that stream are posted as system notifications and added to the repository cache, and its unread
 * counts are passed on to the repository. Server calls all read the stored user ID first and
 * return a failed Result when it is -1, and logout() stops the stream, clears stored data and
 * resets the flags so initialize() can run again.
 */
package com.veldetix.notification.manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.veldetix.R
import com.veldetix.notification.data.NotificationItem
import com.veldetix.notification.data.getFormattedType
import com.veldetix.notification.data.NotificationPreferences
import com.veldetix.notification.data.NotificationType
import com.veldetix.notification.repository.NotificationRepository
import com.veldetix.notification.ui.NotificationActivity
import com.veldetix.notification.utils.PreferencesManager
import com.veldetix.services.RealtimeNotificationService
import com.veldetix.utils.CookieManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop

/**
 * The constructor is private, so instances come only from getInstance, which always passes the
 * application context; the held context is therefore not tied to any one activity.
 */
class VeldetixNotificationManager private constructor(private val context: Context) {
    
    private val repository = NotificationRepository(context)
    private val preferencesManager = PreferencesManager(context)
    private val cookieManager = CookieManager(context)
    /**
     * Used for posting, cancelling and asking whether the app may show notifications at all;
     * channel creation goes through the platform service instead.
     */
    private val notificationManager = NotificationManagerCompat.from(context)
    /**
     * The safe cast leaves this null when no vibrator service is returned, and vibrate() then does
     * nothing.
     */
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    
    // Real-time notification service
    private val realtimeService = RealtimeNotificationService(context)
    
    /**
     * Because of the SupervisorJob, a failure in one collector does not cancel the other or the
     * scope. stopRealtimeNotifications cancels only the children, so this scope stays usable for
     * later starts.
     */
    private val managerScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    // Track initialization state
    private var isInitialized = false
    /**
     * True while the two collectors launched by startRealtimeNotifications are active; it keeps
     * them from being launched twice and is cleared by stopRealtimeNotifications and logout.
     */
    private var isRealtimeStarted = false
    
    /**
     * Channels are registered once per instance, before anything can be posted, so the channel IDs
     * that showLocalNotification picks always exist.
     */
    init {
        createNotificationChannels()
    }
    
    /**
     * These are the repository's own flows, not copies, so changes made through
     * addNotificationToCache or updateUnreadCount show up here directly.
     */
    val notifications: StateFlow<List<NotificationItem>> = repository.notifications
    val unreadCount: StateFlow<Int> = repository.unreadCount
    val isLoading: StateFlow<Boolean> = repository.isLoading
    val error: StateFlow<String?> = repository.error
    
    /**
     * The four channel IDs are registered in createNotificationChannels and chosen per type in
     * getChannelForType. The fixed notification IDs map one per type in getNotificationIdForType,
     * while showLocalNotification posts under the item's own id.
     */
    companion object {
        private const val TAG = "VeldetixNotificationManager"
        
        // Notification Channel IDs
        const val CHANNEL_GENERAL = "veldetix_general"
        const val CHANNEL_ANNOUNCEMENT = "veldetix_announcement"
        const val CHANNEL_ALERT = "veldetix_alert"
        const val CHANNEL_MATCH_UPDATE = "veldetix_match_update"
        
        // Notification IDs
        const val NOTIFICATION_ID_GENERAL = 1001
        const val NOTIFICATION_ID_ANNOUNCEMENT = 1002
        const val NOTIFICATION_ID_ALERT = 1003
        const val NOTIFICATION_ID_MATCH_UPDATE = 1004
        
        // Intent Extra Keys
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        /**
         * showLocalNotification puts these two keys, plus a literal "user_id" key, on the intent
         * that opens NotificationActivity.
         */
        const val EXTRA_NOTIFICATION_TYPE = "notification_type"
        
        @Volatile
        private var INSTANCE: VeldetixNotificationManager? = null
        
        fun getInstance(context: Context): VeldetixNotificationManager {
            // The first check avoids locking once the instance exists. The second check, inside
            // the lock, ensures that two threads racing here build only one instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = VeldetixNotificationManager(context.applicationContext)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
    
    /**
     * Initialize notification system
     */
    suspend fun initialize() {
        // Fast path without locking. The check-and-set below inside the lock is what lets only one
        // caller through.
        if (isInitialized) {
            Log.d(TAG, "Notification manager already initialized, skipping")
            return
        }
        
        // The flag is set before any work is done, so a second call made while this one is still
        // running returns at once. Nothing here clears it again if a later step throws; only
        // logout() resets it.
        synchronized(this) {
            if (isInitialized) return
            isInitialized = true
        }
        
        Log.d(TAG, "Initializing notification manager")
        
        // 1. Always ensure user ID is available first
        val currentUserId = preferencesManager.getUserId()
        // -1 is the value this class treats as "no user" everywhere it reads the stored ID.
        if (currentUserId != -1L) {
            Log.d(TAG, "Using stored user ID from previous session: $currentUserId")
            
            // 2. Start real-time connection immediately with stored user ID
            startRealtimeNotifications(currentUserId)
        } else {
            // Try to get user ID from session/cookies
            val sessionUserId = cookieManager.getCurrentUserId()
            // A null result means the cookies hold no logged-in session.
            if (sessionUserId != null) {
                preferencesManager.setUserId(sessionUserId)
                Log.d(TAG, "User ID set from session: $sessionUserId")
                
                // Start real-time with session user ID
                startRealtimeNotifications(sessionUserId)
            } else {
                Log.w(TAG, "No authenticated user found - will retry later")
                
                // Set up a retry mechanism to start real-time when user is authenticated
                GlobalScope.launch {
                    val newUserId = cookieManager.waitForAuthentication(maxAttempts = 5)
                    if (newUserId != null) {
                        preferencesManager.setUserId(newUserId)
                        Log.d(TAG, "User ID set after waiting: $newUserId")
                        startRealtimeNotifications(newUserId)
                    } else {
                        Log.w(TAG, "User authentication timeout - notifications will not work until user logs in")
                    }
                }
            }
        }
        
        // 3. Complete first-time setup
        if (preferencesManager.isFirstTime()) {
            preferencesManager.setFirstTime(false)
            Log.d(TAG, "First time setup completed")
        }
    }
    
    /**
     * Refresh user ID from current session
     */
    suspend fun refreshUserId(): Boolean {
        // The session ID always overwrites the stored one. If the stream is already started and
        // connected, startRealtimeNotifications returns early, so the open connection is left as
        // it was.
        val userId = cookieManager.getCurrentUserId()
        if (userId != null) {
            preferencesManager.setUserId(userId)
            Log.d(TAG, "User ID refreshed: $userId")
            
            // Start real-time connection with the user ID
            startRealtimeNotifications(userId)
            return true
        } else {
            Log.w(TAG, "Could not refresh user ID - user not authenticated")
            return false
        }
    }
    
    /**
     * Check if user ID is available
     */
    fun hasUserId(): Boolean {
        return preferencesManager.hasUserId()
    }
    
    /**
     * Get current user ID
     */
    fun getCurrentUserId(): Long {
        // Returns the stored ID; callers compare it with -1 to detect that no user is set.
        return preferencesManager.getUserId()
    }
    
    /**
     * Load notifications from server
     */
    suspend fun loadNotifications(forceRefresh: Boolean = false): Result<Unit> {
        // Without a stored user, no request is made.
        val userId = preferencesManager.getUserId()
        if (userId == -1L) {
            return Result.failure(Exception("No user ID found"))
        }
        
        return try {
            // The repository's result is mapped to Unit, keeping only success or failure.
            // Exceptions the repository throws are also turned into a failed Result below.
            repository.getUserNotifications(userId = userId, forceRefresh = forceRefresh).map { }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading notifications", e)
            Result.failure(e)
        }
    }
    
    /**
     * Mark notification as read
     */
    suspend fun markAsRead(notificationId: Long): Result<Boolean> {
        // Unlike loadNotifications, these calls have no try block, so an exception from the
        // repository reaches the caller rather than a failed Result.
        val userId = preferencesManager.getUserId()
        if (userId == -1L) {
            return Result.failure(Exception("No user ID found"))
        }
        
        return repository.markAsRead(userId, notificationId)
    }
    
    /**
     * Mark all notifications as read
     */
    suspend fun markAllAsRead(): Result<Boolean> {
        val userId = preferencesManager.getUserId()
        if (userId == -1L) {
            return Result.failure(Exception("No user ID found"))
        }
        
        return repository.markAllAsRead(userId)
    }
    
    /**
     * Start real-time notifications
     */
    fun startRealtimeNotifications(userId: Long) {
        Log.d(TAG, "Starting real-time notifications for user: $userId")
        
        // Check if already running
        if (isRealtimeStarted && realtimeService.isConnected()) {
            Log.d(TAG, "Real-time notifications already running for user: $userId")
            return
        }
        
        // Stop any existing connection first
        realtimeService.disconnect()
        
        // Get the latest notifications from repository to determine the last notification ID
        val currentNotifications = repository.getCurrentNotifications()
        // The highest cached id is passed to the service as the last known notification. For
        // example, cached ids 12, 40 and 7 give 40, and an empty cache gives 0.
        val lastNotificationId = currentNotifications.maxOfOrNull { it.id } ?: 0L
        
        // Start the real-time service with the required parameters
        realtimeService.startRealtimeConnection(userId, lastNotificationId)
        
        // Listen for real-time notifications
        if (!isRealtimeStarted) {
            // Each streamed item is rebuilt field by field as the data-layer NotificationItem,
            // posted, then cached. Real-time items pass only the global and system checks in
            // showLocalNotification, not the per-type filter that checkForNewNotifications
            // applies.
            managerScope.launch {
                realtimeService.notifications.collect { newNotification ->
                    Log.d(TAG, "Received real-time notification: ${newNotification.title}")
                    
                    // Convert models/NotificationItem to data/NotificationItem
                    val convertedNotification = NotificationItem(
                        id = newNotification.id,
                        title = newNotification.title,
                        body = newNotification.body,
                        imageUrl = newNotification.imageUrl,
                        type = newNotification.type,
                        isRead = newNotification.isRead,
                        createdAt = newNotification.createdAt,
                        readAt = newNotification.readAt
                    )
                    
                    // Show local notification
                    showLocalNotification(convertedNotification)
                    
                    // Add to repository cache
                    repository.addNotificationToCache(convertedNotification)
                }
            }
            
            managerScope.launch {
                // The flow's first value is its initial 0, not a count from the server.
                realtimeService.unreadCount.drop(1).collect { count ->
                    Log.d(TAG, "Unread count updated via real-time: $count")
                    repository.updateUnreadCount(count)
                }
            }
            
            // Set only after both collectors are launched, so a repeated start skips the launch
            // block.
            isRealtimeStarted = true
        }
        
        Log.d(TAG, "Real-time notification service started successfully")
    }
    
    /**
     * Stop real-time notifications
     */
    fun stopRealtimeNotifications() {
        Log.d(TAG, "Stopping real-time notifications")
        realtimeService.disconnect()
        // The collectors stop with the stream; the next start launches them anew.
        managerScope.coroutineContext.cancelChildren()
        isRealtimeStarted = false
    }
    
    /**
     * Check if real-time notifications are connected
     */
    fun isRealtimeConnected(): Boolean {
        return realtimeService.isConnected()
    }
    
    /**
     * Check for new notifications and optionally show local notifications for them
     * @param showSystemNotifications Whether to display system notifications for new notifications
     */
    suspend fun checkForNewNotifications(showSystemNotifications: Boolean = true): Result<Boolean> {
        // Same no-user guard as the other server calls.
        val userId = preferencesManager.getUserId()
        if (userId == -1L) {
            return Result.failure(Exception("No user ID found"))
        }
        
        // Check if notifications are enabled for this user
        val preferences = preferencesManager.getNotificationPreferences()
        if (!preferences.isEnabled) {
            Log.d(TAG, "Notifications disabled by user")
            return Result.success(false)
        }
        
        return try {
            val result = repository.checkNewNotifications(userId)
            result.fold(
                onSuccess = { response ->
                    if (response.hasNew) {
                        if (showSystemNotifications) {
                            response.newNotifications.forEach { notification ->
                                if (shouldShowNotification(notification, preferences)) {
                                    showLocalNotification(notification)
                                }
                            }
                            // The logged size counts every new item, including those the per-type
                            // filter skipped.
                            Log.d(TAG, "Displayed ${response.newNotifications.size} new notifications")
                        } else {
                            Log.d(TAG, "Skipped displaying ${response.newNotifications.size} notifications (showSystemNotifications=false)")
                        }
                        Result.success(true)
                    } else {
                        Result.success(false)
                    }
                },
                onFailure = { error ->
                    Log.e(TAG, "Error checking new notifications", error)
                    Result.failure(error)
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Exception in checkForNewNotifications", e)
            Result.failure(e)
        }
    }
    
    /**
     * Show local notification
     */
    fun showLocalNotification(notification: NotificationItem) {
        Log.d(TAG, "Attempting to show notification: ${notification.title}")
        
        // Preferences are read fresh on each call, so changes saved by updatePreferences apply to
        // the next notification.
        val preferences = preferencesManager.getNotificationPreferences()
        if (!preferences.isEnabled) {
            Log.d(TAG, "Notifications disabled by user preferences")
            return
        }
        
        // Check if notifications are enabled in system settings
        val notificationsEnabled = notificationManager.areNotificationsEnabled()
        if (!notificationsEnabled) {
            Log.w(TAG, "Notifications disabled by system settings")
            return
        }
        
        val channelId = getChannelForType(notification.type)
        // toInt() keeps only the low 32 bits of the Long id. The result is both the posted
        // notification ID and the PendingIntent request code, so posting id 5 twice replaces the
        // first entry and updates its intent, and ids that differ by a multiple of 2^32 share one
        // slot.
        val notificationId = notification.id.toInt()
        
        Log.d(TAG, "Using channel: $channelId, notificationId: $notificationId")
        
        // Get current user_id for the notification click action
        val currentUserId = preferencesManager.getUserId()
        
        // Create intent for notification click with additional extras for user_id
        val intent = Intent(context, NotificationActivity::class.java).apply {
            putExtra(EXTRA_NOTIFICATION_ID, notification.id)
            putExtra(EXTRA_NOTIFICATION_TYPE, notification.type)
            // Add user_id for the click action
            putExtra("user_id", currentUserId)
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
            // brings an existing NotificationActivity in the task to the front instead of stacking
            // another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Build notification with enhanced settings
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Sound, vibrate, lights
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(false) // Ensure notification can be dismissed
            .setLocalOnly(false) // Allow on wearables and other devices
            .setGroup("veldetix_notifications") // Group notifications
        
        // Use expanded text for long bodies
        if (notification.body.length > 40) {
            notificationBuilder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(notification.body)
            )
        }
        
        // Add type-specific styling
        notificationBuilder.setSubText(notification.getFormattedType())
        
        try {
            // notify() can throw a SecurityException when the app lacks notification permission.
            // Both catch blocks only log, and the vibration is skipped because it follows notify
            // inside the try.
            notificationManager.notify(notificationId, notificationBuilder.build())
            
            // Vibrate if enabled
            if (preferences.vibrationEnabled) {
                // Runs on top of whatever vibration the channel and the default settings already
                // trigger.
                vibrate()
            }
            
            Log.d(TAG, "Local notification successfully displayed: ${notification.title}")
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission denied for showing notification", e)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to show notification", e)
        }
    }
    
    /**
     * Clear all notifications
     */
    fun clearAllNotifications() {
        // Removes only this app's posted system notifications; the repository cache and unread
        // count are untouched.
        notificationManager.cancelAll()
        Log.d(TAG, "All notifications cleared")
    }
    
    /**
     * Get current unread count
     */
    fun getCurrentUnreadCount(): Int {
        return repository.getCurrentUnreadCount()
    }
    
    /**
     * Clear error state
     */
    fun clearError() {
        repository.clearError()
    }
    
    /**
     * Update notification preferences
     */
    fun updatePreferences(preferences: NotificationPreferences) {
        // Nothing is cached here; later calls to showLocalNotification and
        // checkForNewNotifications read the saved values.
        preferencesManager.saveNotificationPreferences(preferences)
        Log.d(TAG, "Notification preferences updated")
    }
    
    /**
     * Get current preferences
     */
    fun getPreferences(): NotificationPreferences {
        return preferencesManager.getNotificationPreferences()
    }
    
    /**
     * Logout and clear all data
     */
    fun logout() {
        Log.d(TAG, "Logging out user and clearing session data")
        
        // The stream is stopped before the cache is cleared, so the collectors cannot add items to
        // the cache after it has been emptied.
        stopRealtimeNotifications()
        preferencesManager.clearAllData()
        cookieManager.clearAllCookies()
        repository.clearCache()
        
        // Reset initialization state for next login
        synchronized(this) {
            // Reset under the same lock that initialize() uses to claim the flag, so the next
            // login runs the full setup.
            isInitialized = false
            isRealtimeStarted = false
        }
        
        Log.d(TAG, "User logout completed - all session data cleared")
    }
    
    /**
     * Cleanup resources
     */
    fun cleanup() {
        Log.d(TAG, "Cleaning up notification manager")
        
        // Cancels the collectors in managerScope but keeps the scope, so a later
        // startRealtimeNotifications() on this instance collects again.
        stopRealtimeNotifications()
    }
    
    /**
     * Create notification channels
     */
    private fun createNotificationChannels() {
        // The platform NotificationManager is used here because channel registration goes through
        // it rather than the compat wrapper.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // All four channels share the same settings and differ only in ID, name and description.
        // Re-registering an existing channel ID keeps the importance and behaviour already stored
        // by the system and updates only the name and description.
        val channels = listOf(
            NotificationChannel(CHANNEL_GENERAL, "General Notifications", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "General app notifications"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            },
            NotificationChannel(CHANNEL_ANNOUNCEMENT, "Announcements", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Important announcements"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            },
            NotificationChannel(CHANNEL_ALERT, "Alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Critical alerts"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            },
            NotificationChannel(CHANNEL_MATCH_UPDATE, "Match Updates", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Game match updates"
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }
        )
        
        channels.forEach { channel ->
            notificationManager.createNotificationChannel(channel)
            Log.d(TAG, "Created notification channel: ${channel.name} with importance: ${channel.importance}")
        }
        
        Log.d(TAG, "All notification channels created successfully")
        
        // Log channel status for debugging
        val createdChannels = notificationManager.notificationChannels
        // The list holds every channel this app has registered, so the count can exceed four if
        // others exist.
        Log.d(TAG, "Total channels created: ${createdChannels.size}")
    }
    
    /**
     * Get appropriate channel for notification type
     */
    private fun getChannelForType(type: String): String {
        // Types other than these three, as NotificationType.fromString maps them, go to the
        // general channel.
        return when (NotificationType.fromString(type)) {
            NotificationType.ANNOUNCEMENT -> CHANNEL_ANNOUNCEMENT
            NotificationType.ALERT -> CHANNEL_ALERT
            NotificationType.MATCH_UPDATE -> CHANNEL_MATCH_UPDATE
            else -> CHANNEL_GENERAL
        }
    }
    
    /**
     * Get appropriate notification ID for type
     */
    private fun getNotificationIdForType(type: String): Int {
        // Same type mapping as getChannelForType, but yielding one fixed ID per type instead of
        // the item's own id.
        return when (NotificationType.fromString(type)) {
            NotificationType.ANNOUNCEMENT -> NOTIFICATION_ID_ANNOUNCEMENT
            NotificationType.ALERT -> NOTIFICATION_ID_ALERT
            NotificationType.MATCH_UPDATE -> NOTIFICATION_ID_MATCH_UPDATE
            else -> NOTIFICATION_ID_GENERAL
        }
    }
    
    /**
     * Get notification priority for type
     */
    private fun getNotificationPriority(type: String): Int {
        // Only alerts get high priority here; showLocalNotification sets PRIORITY_HIGH on every
        // notification itself.
        return when (NotificationType.fromString(type)) {
            NotificationType.ALERT -> NotificationCompat.PRIORITY_HIGH
            else -> NotificationCompat.PRIORITY_DEFAULT
        }
    }
    
    /**
     * Check if notification should be shown based on preferences
     */
    private fun shouldShowNotification(notification: NotificationItem, preferences: NotificationPreferences): Boolean {
        // Each of the three named types has its own switch; any other type is always allowed once
        // the global switch is on.
        return when (NotificationType.fromString(notification.type)) {
            NotificationType.ANNOUNCEMENT -> preferences.showAnnouncementNotifications
            NotificationType.ALERT -> preferences.showAlertNotifications
            NotificationType.MATCH_UPDATE -> preferences.showMatchUpdateNotifications
            else -> true
        }
    }
    
    /**
     * Vibrate device
     */
    private fun vibrate() {
        // A single 200 ms pulse at the default amplitude; it is skipped silently when no vibrator
        // was obtained.
        vibrator?.let { vib ->
            val effect = VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
            vib.vibrate(effect)
        }
    }
}
