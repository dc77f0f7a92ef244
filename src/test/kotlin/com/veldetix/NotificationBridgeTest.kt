package com.veldetix

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.work.WorkInfo
import com.veldetix.notification.manager.VeldetixNotificationManager
import com.veldetix.notification.utils.PreferencesManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The page's calls into the bridge. The app starts with no session, and the user is stored once the
 * manager's init has given up on finding one, so no realtime stream posts notifications beside the
 * bridge's own.
 */
class NotificationBridgeTest : AppTest() {

    private lateinit var webView: WebView
    private lateinit var bridge: NotificationBridge
    private val script get() = shadowOf(webView).lastEvaluatedJavascript.orEmpty()

    @Before
    fun startApp() {
        webView = launchApp()
        bridge = shadowOf(webView).getJavascriptInterface("Android") as NotificationBridge
        waitUntil { logged("VeldetixNotificationManager", "No authenticated user found") }
    }

    private fun userWithNotifications(vararg types: String): Long = newUser().also { user ->
        types.forEachIndexed { i, type -> backend.addNotification(user, "$type $i", "Body $i", type) }
        storeUser(user)
    }

    @Test
    fun `system notifications fall back to default titles`() {
        storeUser(newUser())
        bridge.notify(null, "Hello")
        assertTrue(posted().any { it.title == "Notification" })
        // Direct notifications take the time as their id, so each is looked for before the next.
        bridge.showDirectSystemNotification(null, null)
        assertTrue(posted().any { it.title == "Direct Test" })
        bridge.handleBackendNotification(null, "From the server", null)
        assertTrue(posted().any { it.title == "New Notification" })
        waitUntil { script.contains("onNotificationCountUpdated") }
    }

    @Test
    fun `notify posts nothing and toasts when notifications are off in the system`() {
        shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        // The page calls in on the WebView's bridge thread, which has no looper.
        Thread { bridge.notify("Title", "Message") }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(posted().isEmpty())
        assertEquals("Please enable notifications in Android Settings for this app", ShadowToast.getTextOfLatestToast())
        assertFalse(bridge.areNotificationsEnabled())
    }

    @Test
    fun `initializeNotifications loads the stored user's list and the unread count`() {
        userWithNotifications("alert", "general")
        bridge.initializeNotifications()

        waitUntil { script.contains("window.onNotificationsInitialized()") }
        assertEquals(listOf("general 1", "alert 0"), manager().notifications.value.map { it.title })
        assertEquals(2, bridge.getUnreadCount())
    }

    @Test
    fun `initializeNotifications reports a missing user and a refused load`() {
        bridge.initializeNotifications()
        waitUntil { script.contains("window.onNotificationsError(\"No user ID found\")") }
        storeUser(999_999L)
        bridge.initializeNotifications()
        waitUntil { script.contains("window.onNotificationsError(\"HTTP error: 404") }
    }

    @Test
    fun `checkNewNotifications shows up to three unread on their type's channel and reports the count`() {
        userWithNotifications("announcement", "match_update", "alert", "general")
        bridge.checkNewNotifications()

        waitUntil { script.contains("window.onNotificationCountUpdated(4, true)") }
        assertEquals(
            mapOf("general 3" to VeldetixNotificationManager.CHANNEL_GENERAL, "alert 2" to VeldetixNotificationManager.CHANNEL_ALERT,
                "match_update 1" to VeldetixNotificationManager.CHANNEL_MATCH_UPDATE),
            posted().associate { it.title to it.channelId }
        )
    }

    @Test
    fun `refreshNotifications enqueues the immediate check and checks`() {
        userWithNotifications("general")
        bridge.refreshNotifications()

        assertEquals(WorkInfo.State.ENQUEUED, workState("immediate_notification_check"))
        waitUntil { script.contains("window.onNotificationCountUpdated(1, true)") }
    }

    @Test
    fun `openNotifications starts the native list`() {
        bridge.openNotifications()
        assertEquals(
            com.veldetix.notification.ui.NotificationActivity::class.java.name,
            shadowOf(webView.context as MainActivity).nextStartedActivity.component?.className
        )
    }

    @Test
    fun `markAllNotificationsAsRead marks them on the server`() {
        val user = userWithNotifications("alert", "general")
        bridge.markAllNotificationsAsRead()

        waitUntil { script.contains("window.onAllNotificationsRead()") }
        assertTrue(backend.notificationsOf(user).all { it.isRead })
    }

    @Test
    fun `setUserId stores the user and loads its list`() {
        val user = newUser()
        backend.addNotification(user, "For the new user", "Body")
        bridge.setUserId(user)

        assertEquals(user, PreferencesManager(context).getUserId())
        waitUntil { script.contains("window.onNotificationsInitialized()") }
        assertEquals(listOf("For the new user"), manager().notifications.value.map { it.title })
    }

    @Test
    fun `disabled notifications cancel the work and checks report nothing new`() {
        userWithNotifications("general")
        bridge.setNotificationsEnabled(false)

        assertEquals(WorkInfo.State.CANCELLED, workState("notification_check_work"))
        assertFalse(JSONObject(bridge.getNotificationPreferences()).getBoolean("enabled"))
        bridge.checkNewNotifications()
        waitUntil { script.contains("window.onNotificationCountUpdated(0, false)") }
        assertTrue(posted().isEmpty())

        bridge.setNotificationsEnabled(true)
        assertEquals(WorkInfo.State.ENQUEUED, workState("notification_check_work"))
    }

    @Test
    fun `preferences and status describe the saved and system state`() {
        val prefs = JSONObject(bridge.getNotificationPreferences())
        listOf("enabled", "sound", "vibration", "announcements", "alerts", "matchUpdates").forEach { assertTrue(prefs.getBoolean(it)) }
        assertTrue(bridge.areNotificationsEnabled())
        // Four channels of the manager's and the bridge's own.
        assertTrue(bridge.getNotificationStatus().matches(Regex("Enabled: true, Importance: \\d+, Channels: 5")))
    }

    @Test
    fun `refreshNotificationSystem takes the session's user, connects and loads`() {
        val user = newUser()
        backend.addNotification(user, "After sign-in", "Body")
        signIn(user)
        bridge.refreshNotificationSystem()

        waitUntil { manager().isRealtimeConnected() && manager().notifications.value.any { it.title == "After sign-in" } }
        assertEquals(user, PreferencesManager(context).getUserId())
    }

    @Test
    fun `refreshNotificationSystem without a session stores nothing`() {
        bridge.refreshNotificationSystem()
        waitUntil { logged("NotificationBridge", "Could not refresh notification system") }
        assertEquals(-1L, PreferencesManager(context).getUserId())
    }

    @Test
    fun `handleLogout stops realtime and clears the user, preferences, cookies and cache`() {
        val user = newUser()
        backend.addNotification(user, "Before logout", "Body")
        signIn(user)
        bridge.refreshNotificationSystem()
        waitUntil { manager().isRealtimeConnected() && manager().notifications.value.isNotEmpty() }
        bridge.setNotificationsEnabled(false)

        bridge.handleLogout()
        assertFalse(manager().isRealtimeConnected())
        assertEquals(-1L, PreferencesManager(context).getUserId())
        assertTrue(PreferencesManager(context).getNotificationPreferences().isEnabled)
        assertNull(CookieManager.getInstance().getCookie(backend.baseUrl))
        assertTrue(manager().notifications.value.isEmpty())
    }
}
