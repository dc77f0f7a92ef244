/*
 * Drives RealtimeNotificationService and VeldetixNotificationManager against the backend's event
 * stream and checks what reaches the app: streamed items, the unread count, posted system
 * notifications, the connection state after bad, error and close events, and the retry limit on a
 * refused stream. Each test opens the stream through connect or the manager, pushes events from
 * the backend side, then waits on observed state. A fixed sleep is used only to show that nothing
 * more happens. The collector fills received from the stream's thread while the test thread reads
 * it, and disconnect stops both after each test.
 */
package com.veldetix

import com.veldetix.activities.NotificationActivity
import com.veldetix.models.NotificationItem
import com.veldetix.notification.manager.VeldetixNotificationManager
import com.veldetix.services.RealtimeNotificationService
import com.veldetix.services.RealtimeNotificationService.ConnectionState
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class RealtimeTest : AppTest() {

    private val service by lazy { RealtimeNotificationService(context) }
    /**
     * Synchronized because the collector adds from whatever thread emits, while waitUntil reads on
     * the test thread.
     */
    private val received: MutableList<NotificationItem> = Collections.synchronizedList(mutableListOf())
    /**
     * With Unconfined, launch runs the collector at once up to its first suspension, so it is
     * already subscribed when connect goes on to open the stream.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    private fun connect(user: Long) {
        scope.launch { service.notifications.collect { received.add(it) } }
        service.startRealtimeConnection(user)
        // The backend pushes an added item only to streams open at that moment, so every test
        // waits here before adding anything.
        waitUntil { service.isConnected() }
    }

    @After
    fun disconnect() {
        // Runs after every test, a failed one too, so no collector or open stream is left for the
        // next test.
        scope.cancel()
        service.disconnect()
    }

    @Test
    fun `the stream delivers items, the unread count and a notification that opens the user's list`() {
        val user = newUser()
        connect(user)
        assertEquals(ConnectionState.CONNECTED, service.currentConnectionState())

        backend.addNotification(user, "Goal!", "1-0", "match_update")
        // The item and the count arrive as two separate events, so the wait covers both.
        waitUntil { received.any { it.title == "Goal!" } && service.unreadCount.value == 1 }
        // single fails if the one unread item posted no system notification or more than one.
        val posted = posted().single()
        assertEquals("veldetix_realtime_notifications", posted.channelId)
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, intent.component?.className)
        // With a default of 0, a missing extra fails this check unless the user id is itself 0.
        assertEquals(user, intent.getLongExtra("user_id", 0))

        // The stream ends without a close event; a second call on the stream path means the
        // service reopened it by itself.
        backend.endStreams(user)
        waitUntil { calls("/api/realtime/stream/$user") == 2 && service.isConnected() }
    }

    @Test
    fun `the parser skips malformed and incomplete events and stops on close`() {
        val user = newUser()
        connect(user)
        backend.sendEvent(user, "notification", "{not json")
        backend.sendEvent(user, "notification", "")
        // Read, so it must reach received but post nothing; its arrival also shows that the two
        // bad events before it were skipped without ending the stream.
        backend.addNotification(user, "After the bad ones", "Body", isRead = true)
        waitUntil { received.isNotEmpty() }
        assertEquals(listOf("After the bad ones"), received.map { it.title })
        assertTrue("a read item posts nothing", posted().isEmpty())

        // An error event sets ERROR but leaves the stream open, since the close sent after it
        // still arrives and sets DISCONNECTED.
        backend.sendEvent(user, "error", "\"overloaded\"")
        waitUntil { service.currentConnectionState() == ConnectionState.ERROR }
        backend.sendEvent(user, "close", "\"bye\"")
        waitUntil { service.currentConnectionState() == ConnectionState.DISCONNECTED }
        assertFalse(service.isConnected())
    }

    @Test
    fun `a refused stream is retried five times, then left in error`() {
        // No such user on the backend, so every call on the stream path gets a 404.
        val unknownUser = 888_888L
        val path = "/api/realtime/stream/$unknownUser"
        service.startRealtimeConnection(unknownUser)
        waitUntil { service.currentConnectionState() == ConnectionState.RECONNECTING }
        service.disconnect()
        // 3.5 s of quiet shows that disconnect also dropped the pending retry: the count stays at
        // the single first call.
        Thread.sleep(3500)
        assertEquals("nothing reopens after disconnect", 1, calls(path))

        service.startRealtimeConnection(unknownUser)
        // Seven calls: one from the first round, then this round's first attempt and its five
        // retries (1 + 1 + 5).
        waitUntil(30) { calls(path) == 7 && service.currentConnectionState() == ConnectionState.ERROR }
        Thread.sleep(3500)
        assertEquals(7, calls(path))
    }

    @Test
    fun `the manager turns streamed items into local notifications by type, cache entries and the count`() {
        val user = newUser()
        storeUser(user)
        val manager = manager()
        manager.startRealtimeNotifications(user)
        waitUntil { manager.isRealtimeConnected() }

        backend.addNotification(user, "Kick-off moved", "Body", "match_update")
        backend.addNotification(user, "Sale closes", "Body", "alert")
        waitUntil { manager.notifications.value.size == 2 && manager.unreadCount.value == 2 }
        // Newest first, so the item added second leads.
        assertEquals(listOf("Sale closes", "Kick-off moved"), manager.notifications.value.map { it.title })
        // The stream's own notification takes the same id, so the channels are read from the manager's log.
        waitUntil {
            logged("VeldetixNotificationManager", "Using channel: ${VeldetixNotificationManager.CHANNEL_ALERT}") &&
                logged("VeldetixNotificationManager", "Using channel: ${VeldetixNotificationManager.CHANNEL_MATCH_UPDATE}")
        }

        // Logged out and in again, the same manager collects each item once.
        manager.logout()
        storeUser(user)
        manager.startRealtimeNotifications(user)
        waitUntil { manager.isRealtimeConnected() }
        backend.addNotification(user, "After login", "Body")
        waitUntil { manager.notifications.value.any { it.title == "After login" } }
        // A second collector left over from the first login would log this message twice.
        settle()
        assertEquals(1, ShadowLog.getLogsForTag("VeldetixNotificationManager").count { it.msg == "Received real-time notification: After login" })
    }
}
