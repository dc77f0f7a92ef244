/*
 * Bridges a WebView page to Android notifications: the page calls the @JavascriptInterface
 * methods, which either post system notifications directly through NotificationManagerCompat or
 * hand loading, checking and read-marking to the VeldetixNotificationManager singleton.
 * Asynchronous results go back to the page as script strings that call optional window callbacks,
 * and they are sent only when the context is MainActivity. Construction creates the notification
 * channel, starts the manager's initialization in GlobalScope without waiting for it, and
 * schedules the periodic NotificationWorker check. User id and preference changes are stored
 * through PreferencesManager, and they also reschedule or cancel worker jobs or reload
 * notifications.
 */
package com.veldetix

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.veldetix.notification.manager.VeldetixNotificationManager
import com.veldetix.notification.ui.NotificationActivity
import com.veldetix.notification.utils.PreferencesManager
import com.veldetix.notification.worker.NotificationWorker
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Several methods rely on the context being MainActivity, because they launch in its
 * lifecycleScope and run script through it. With any other context, initializeNotifications and
 * markAllNotificationsAsRead do nothing, and checkNewNotifications only logs a warning.
 */
class NotificationBridge(private val context: Context) {
    /**
     * Both notification builders post to this id, so they depend on createChannelIfNeeded having
     * registered a channel with the same id first.
     */
    private val channelId = "veldetix_default_channel"
    /**
     * A shared singleton that most methods reuse; refreshNotificationSystem looks it up again
     * inside its coroutine.
     */
    private val notificationManager = VeldetixNotificationManager.getInstance(context)
    // The page calls in on a bridge thread without a looper, so toasts are shown from the main one.
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "NotificationBridge"
    }

    /**
     * The channel is created before any notification can be posted. The manager's initialize() is
     * launched without being awaited, so a page call that arrives right after construction can run
     * before initialization has finished.
     */
    init {
        createChannelIfNeeded()

        // Initialize notification manager and schedule background work
        GlobalScope.launch {
            notificationManager.initialize()
        }

        // Schedule periodic checks
        NotificationWorker.schedulePeriodicCheck(context)

        // Logged once per construction, after the periodic check has been scheduled.
        Log.d(TAG, "NotificationBridge initialized with Laravel integration")
    }

    @JavascriptInterface
    fun notify(title: String?, message: String?) {
        // Null arguments from the page fall back to defaults, so notify(null, null) posts the
        // title "Notification" with an empty body.
        val safeTitle = title ?: "Notification"
        val safeMessage = message ?: ""

        Log.d(TAG, "notify() called with title: '$safeTitle', message: '$safeMessage'")

        // Check if notifications are enabled
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // Only the system-level switch is checked here, not the stored isEnabled preference. When
        // posting is blocked, the method returns before building anything and posts a toast
        // instead of throwing.
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            Log.w(TAG, "Notifications are disabled in system settings")
            // Show a toast to inform the user
            mainHandler.post { Toast.makeText(context, "Please enable notifications in Android Settings for this app", Toast.LENGTH_LONG).show() }
            return
        }

        try {
            // Create intent to open the app when notification is tapped
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP brings an existing MainActivity to the front instead of stacking a new
                // copy on top of it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            // Request code 0 is used on every call, so all taps resolve to one shared
            // PendingIntent. FLAG_IMMUTABLE is the mutability flag that newer Android releases
            // require.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The notification id is derived below from hashCode of title plus message. Posting
            // the same pair again, for example "Hi" and "Ok", reuses the same id and replaces the
            // visible notification instead of adding a second one.
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(safeTitle)
                .setContentText(safeMessage)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            // Add BigTextStyle if message is longer than typical display
            if (safeMessage.length > 40) {
                // Messages longer than 40 characters get an expandable big-text view; a
                // 41-character message qualifies, a 40-character one does not.
                notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(safeMessage))
            }

            // Derive notification ID from title and message
            val notificationId = (safeTitle + safeMessage).hashCode()

            // Show the notification
            notificationManagerCompat.notify(notificationId, notificationBuilder.build())
            // Reached only if notify did not throw; the log does not confirm the system actually
            // displayed the notification.
            Log.d(TAG, "System notification displayed successfully: '$safeTitle'")

        } catch (e: Exception) {
            // Any failure in building or posting is caught here; the user sees a short toast that
            // includes the exception message.
            Log.e(TAG, "Failed to show system notification", e)
            mainHandler.post { Toast.makeText(context, "Failed to show notification: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
    }

    @JavascriptInterface
    fun initializeNotifications() {
        // Runs in the activity's lifecycleScope, so the work is cancelled with the activity. On
        // success the page's onNotificationsInitialized is called only if it is defined. On
        // failure the message is passed through JSONObject.quote so that quotes or newlines cannot
        // break the script; a null message arrives as the string "null".
        if (context is MainActivity) {
            context.lifecycleScope.launch {
                val result = notificationManager.loadNotifications(true)
                result.fold(
                    onSuccess = {
                        Log.d(TAG, "Notifications loaded successfully")
                        executeJavaScript("if(window.onNotificationsInitialized) window.onNotificationsInitialized();")
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to load notifications", error)
                        executeJavaScript("if(window.onNotificationsError) window.onNotificationsError(${JSONObject.quote(error.message.toString())});")
                    }
                )
            }
        }
    }

    @JavascriptInterface
    fun getUnreadCount(): Int {
        // Synchronous and returned straight to the page; no load or check is started here.
        val count = notificationManager.getCurrentUnreadCount()
        Log.d(TAG, "Returning unread count: $count")
        return count
    }

    @JavascriptInterface
    fun checkNewNotifications() {
        Log.d(TAG, "checkNewNotifications() called from JavaScript")
        // Check for new notifications
        if (context is MainActivity) {
            // The unread count is read after the check completes. If hasNew is true,
            // showRecentNotifications is awaited before the page is told, so the callback fires
            // after those notifications were posted, for example onNotificationCountUpdated(5,
            // true).
            context.lifecycleScope.launch {
                Log.d(TAG, "Starting notification check...")
                val result = notificationManager.checkForNewNotifications(false)
                result.fold(
                    onSuccess = { hasNew ->
                        val unreadCount = notificationManager.getCurrentUnreadCount()
                        Log.d(TAG, "Check completed - hasNew: $hasNew, unreadCount: $unreadCount")

                        if (hasNew) {
                            Log.d(TAG, "New notifications detected, ensuring system notifications are displayed")

                            // Force display of the most recent notifications
                            showRecentNotifications()
                        }

                        executeJavaScript("if(window.onNotificationCountUpdated) window.onNotificationCountUpdated($unreadCount, $hasNew);")
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to check new notifications", error)
                        executeJavaScript("if(window.onNotificationsError) window.onNotificationsError(${JSONObject.quote(error.message.toString())});")
                    }
                )
            }
        } else {
            // With a non-activity context, no check runs and the page receives no callback.
            Log.w(TAG, "Context is not MainActivity, cannot check notifications")
        }
    }

    /**
     * Reloads the list and passes at most the first three unread items, in the order the manager
     * holds them, to showLocalNotification. Every failure is logged and swallowed, so the caller
     * in checkNewNotifications always goes on to its page callback.
     */
    private suspend fun showRecentNotifications() {
        try {
            // Get the latest notifications
            val result = notificationManager.loadNotifications(true)
            result.fold(
                onSuccess = {
                    val notifications = notificationManager.notifications.value
                    val unreadNotifications = notifications.filter { !it.isRead }.take(3) // Show max 3 recent notifications
                    Log.d(TAG, "Found ${unreadNotifications.size} unread notifications to display")

                    for (notification in unreadNotifications) {
                        // One log line and one local notification per selected item; with no
                        // unread items nothing is shown.
                        Log.d(TAG, "Displaying system notification: ${notification.title}")
                        notificationManager.showLocalNotification(notification)
                    }
                },
                onFailure = { error ->
                    Log.e(TAG, "Failed to load notifications for display", error)
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error in showRecentNotifications", e)
        }
    }

    @JavascriptInterface
    fun openNotifications() {
        try {
            // NEW_TASK is needed because startActivity is called on a Context that may not be an
            // Activity.
            val intent = Intent(context, NotificationActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            Log.d(TAG, "Opening notifications activity")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open notifications activity", e)
            mainHandler.post { Toast.makeText(context, "Failed to open notifications", Toast.LENGTH_SHORT).show() }
        }
    }

    @JavascriptInterface
    fun markAllNotificationsAsRead() {
        // Like the other coroutine methods, this does nothing when the context is not
        // MainActivity; its success and failure paths mirror initializeNotifications.
        if (context is MainActivity) {
            context.lifecycleScope.launch {
                val result = notificationManager.markAllAsRead()
                result.fold(
                    onSuccess = {
                        Log.d(TAG, "All notifications marked as read")
                        executeJavaScript("if(window.onAllNotificationsRead) window.onAllNotificationsRead();")
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Failed to mark all as read", error)
                        executeJavaScript("if(window.onNotificationsError) window.onNotificationsError(${JSONObject.quote(error.message.toString())});")
                    }
                )
            }
        }
    }

    @JavascriptInterface
    fun setUserId(userId: Long) {
        try {
            // The id is stored first so that the reload triggered next runs under the new user;
            // that reload again happens only for a MainActivity context.
            val preferencesManager = PreferencesManager(context)
            preferencesManager.setUserId(userId)
            Log.d(TAG, "User ID set to: $userId")

            // Reinitialize notifications with the new user ID
            initializeNotifications()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set user ID", e)
        }
    }

    @JavascriptInterface
    fun setNotificationsEnabled(enabled: Boolean) {
        try {
            val preferencesManager = PreferencesManager(context)
            val currentPrefs = preferencesManager.getNotificationPreferences()
            // copy changes only isEnabled and keeps sound, vibration and the per-category switches
            // as they were.
            val updatedPrefs = currentPrefs.copy(isEnabled = enabled)
            preferencesManager.saveNotificationPreferences(updatedPrefs)

            // Reschedule or cancel work based on preference
            if (enabled) {
                // Turning notifications on reschedules the periodic check; turning them off calls
                // cancelAllWork, which cancels whatever worker jobs that method covers.
                NotificationWorker.schedulePeriodicCheck(context)
            } else {
                NotificationWorker.cancelAllWork(context)
            }

            // Reached only after the preference was saved and the worker call returned without
            // throwing.
            Log.d(TAG, "Notifications ${if (enabled) "enabled" else "disabled"}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set notification state", e)
        }
    }

    @JavascriptInterface
    fun refreshNotifications() {
        // Trigger immediate notification check
        NotificationWorker.scheduleImmediateCheck(context)

        // Refresh current state
        checkNewNotifications()
        // Both actions run: a worker check is queued and checkNewNotifications starts an in-app
        // check. That method returns after launching its coroutine, so this log does not mean the
        // check has finished.
        Log.d(TAG, "Notification refresh triggered")
    }

    @JavascriptInterface
    fun handleBackendNotification(title: String?, message: String?, type: String?) {
        // Null arguments become defaults; the type is used only in the log.
        val safeTitle = title ?: "New Notification"
        val safeMessage = message ?: ""
        val safeType = type ?: "general"

        Log.d(TAG, "Backend notification received: $safeTitle - $safeMessage (type: $safeType)")

        // showDirectSystemNotification catches and logs its own failures, so a failed post does
        // not reach this catch or trigger its toast.
        try {
            // Show the notification directly
            showDirectSystemNotification(safeTitle, safeMessage)

            // Also refresh our notification system in background
            checkNewNotifications()

            Log.d(TAG, "Backend notification displayed as system notification")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to handle backend notification", e)
            // Fallback to toast
            mainHandler.post { Toast.makeText(context, "$safeTitle: $safeMessage", Toast.LENGTH_LONG).show() }
        }
    }

    @JavascriptInterface
    fun showDirectSystemNotification(title: String?, message: String?) {
        // The defaults here differ from notify, so a call with null arguments still shows visible
        // test text.
        val safeTitle = title ?: "Direct Test"
        val safeMessage = message ?: "Direct system notification test"

        Log.d(TAG, "Showing direct system notification: $safeTitle")

        // The channel is registered again on every call, so this path does not depend on the
        // constructor having run the channel setup first.
        try {
            // Ensure channel exists
            createChannelIfNeeded()

            // Create intent to open the app when notification is tapped
            val intent = Intent(context, MainActivity::class.java)
            // Request code 0 and MainActivity are the same as in notify, so both paths resolve to
            // the same PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Create notification
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(safeTitle)
                .setContentText(safeMessage)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()

            // Show notification
            val notificationManager = NotificationManagerCompat.from(context)
            // toInt keeps the low 32 bits of the millisecond clock, which can give a negative id.
            // Each call normally gets a new id, so these notifications pile up instead of
            // replacing each other; two calls in the same millisecond share an id.
            val notificationId = System.currentTimeMillis().toInt()
            notificationManager.notify(notificationId, notification)

            Log.d(TAG, "Direct system notification sent with ID: $notificationId")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to show direct system notification", e)
        }
    }

    @JavascriptInterface
    fun getNotificationPreferences(): String {
        // The preference values are placed into the template without quotes, so the page parses
        // them as JSON literals. If reading fails, the page gets only {"enabled": true}.
        return try {
            val preferencesManager = PreferencesManager(context)
            val prefs = preferencesManager.getNotificationPreferences()

            """
            {
                "enabled": ${prefs.isEnabled},
                "sound": ${prefs.soundEnabled},
                "vibration": ${prefs.vibrationEnabled},
                "announcements": ${prefs.showAnnouncementNotifications},
                "alerts": ${prefs.showAlertNotifications},
                "matchUpdates": ${prefs.showMatchUpdateNotifications}
            }
            """.trimIndent()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get preferences", e)
            """{"enabled": true}"""
        }
    }

    @JavascriptInterface
    fun areNotificationsEnabled(): Boolean {
        // Any exception is reported to the page as false, the same answer as notifications being
        // turned off.
        return try {
            val notificationManager = NotificationManagerCompat.from(context)
            val enabled = notificationManager.areNotificationsEnabled()
            Log.d(TAG, "Notifications enabled check: $enabled")
            enabled
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check notification permissions", e)
            false
        }
    }

    @JavascriptInterface
    fun refreshNotificationSystem() {
        Log.d(TAG, "Refreshing notification system")

        // The coroutine runs in GlobalScope and is not tied to the activity. This try only covers
        // launching it; exceptions thrown inside the coroutine do not reach this catch.
        try {
            // Reinitialize the notification manager to get updated user session
            GlobalScope.launch {
                val notificationManager = VeldetixNotificationManager.getInstance(context)

                // Refresh user session
                val userRefreshed = notificationManager.refreshUserId()

                // Notifications are reloaded only when refreshUserId reports success; otherwise
                // only a warning is logged.
                if (userRefreshed) {
                    // Reload notifications
                    notificationManager.loadNotifications(true).fold(
                        onSuccess = { Log.d(TAG, "Notification system refreshed successfully") },
                        onFailure = { error -> Log.e(TAG, "Failed to reload notifications after refresh", error) }
                    )
                } else {
                    Log.w(TAG, "Could not refresh notification system - user not authenticated")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing notification system", e)
        }
    }

    @JavascriptInterface
    fun getNotificationStatus(): String {
        return try {
            val notificationManager = NotificationManagerCompat.from(context)
            // The importance comes from the app-level NotificationManager, and the channel count
            // covers every channel the app has registered.
            val systemNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

            val enabled = notificationManager.areNotificationsEnabled()
            val importance = systemNotificationManager.importance
            val channels = systemNotificationManager.notificationChannels.size

            "Enabled: $enabled, Importance: $importance, Channels: $channels"
        } catch (e: Exception) {
            // Both the result and the error text are plain strings meant for display, not JSON.
            Log.e(TAG, "Failed to get notification status", e)
            "Error: ${e.message}"
        }
    }

    /**
     * Called from init and before every direct notification. Re-creating a channel that already
     * exists with the same id is allowed. For an existing channel, Android updates only properties
     * such as name and description, so importance, lights and vibration keep their first-set or
     * user-chosen values.
     */
    private fun createChannelIfNeeded() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        val channel = NotificationChannel(
            channelId,
            "VeldeTix Notifications",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "General notifications from VeldeTix app"
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }

        notificationManager.createNotificationChannel(channel)
        Log.d(TAG, "Notification channel created: $channelId")

        // Verify channel was created
        val createdChannel = notificationManager.getNotificationChannel(channelId)
        // getNotificationChannel can return null, and the safe calls then log "null" instead of
        // throwing.
        Log.d(TAG, "Channel verification - Name: ${createdChannel?.name}, Importance: ${createdChannel?.importance}")
    }

    @JavascriptInterface
    fun handleLogout() {
        Log.d(TAG, "User logout detected - clearing session data")

        try {
            // Clear the current user session
            notificationManager.logout()

            Log.d(TAG, "User logout handled successfully")

        } catch (e: Exception) {
            Log.e(TAG, "Error handling user logout", e)
        }
    }

    /**
     * Shared by the coroutine methods to reach the page. With a non-activity context the script is
     * silently dropped. Failures are logged, and so is the full script text.
     */
    private fun executeJavaScript(script: String) {
        if (context is MainActivity) {
            try {
                context.executeJavaScript(script)
                Log.d(TAG, "JavaScript executed: $script")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to execute JavaScript", e)
            }
        }
    }
}
