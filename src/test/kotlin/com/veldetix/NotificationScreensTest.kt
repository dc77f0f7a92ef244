package com.veldetix

import android.app.AlertDialog as PlatformDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldetix.activities.NotificationActivity
import com.veldetix.network.ApiClient
import java.util.TimeZone
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class NotificationScreensTest : AppTest() {

    private fun AppCompatActivity.recycler() = findViewById<RecyclerView>(R.id.recyclerView)

    private fun AppCompatActivity.row(position: Int): View? = recycler().run {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        findViewHolderForAdapterPosition(position)?.itemView
    }

    private fun AppCompatActivity.idle() = findViewById<View>(R.id.progressBar).visibility == View.GONE

    /**
     * The realtime list loads in onCreate and again in onResume: waits until the server has been asked [total] times and
     * the app's calls are answered, then lets the answers and the lists' commits land.
     */
    private fun loaded(total: Int) {
        val client = ApiClient.retrofit.callFactory() as OkHttpClient
        waitUntil { calls("/notifications/get-user-notifications") == total && client.dispatcher.runningCallsCount() == 0 }
        settle()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun openList(user: Long): AppCompatActivity {
        storeUser(user)
        return Robolectric.buildActivity(com.veldetix.notification.ui.NotificationActivity::class.java).setup().get()
    }

    @Test
    fun `the native list shows the user's notifications, marks one read on tap and all read`() {
        val user = newUser()
        backend.addNotification(user, "Seen", "Old news", "general", isRead = true)
        backend.addNotification(user, "Kick-off moved", "Now at 17:00", "match_update")
        val alert = backend.addNotification(user, "Gates open", "At 15:30", "alert")
        val activity = openList(user)

        waitUntil { activity.title == "Notifications (2 unread)" && activity.row(2) != null }
        val top = activity.row(0)!!
        assertEquals(listOf("Gates open", "At 15:30", "Alert"), listOf(top.text(R.id.tvTitle), top.text(R.id.tvBody), top.text(R.id.tvType)))
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.unreadIndicator).visibility)
        assertEquals(View.GONE, activity.row(2)!!.findViewById<View>(R.id.unreadIndicator).visibility)

        val loads = calls("/notifications/get-user-notifications")
        activity.findViewById<Button>(R.id.btnRefresh).performClick()
        waitUntil { calls("/notifications/get-user-notifications") == loads + 1 && activity.idle() }

        top.findViewById<View>(R.id.cardNotification).performClick()
        assertEquals("Gates open", ShadowToast.getTextOfLatestToast())
        waitUntil { backend.notificationsOf(user).first { it.id == alert.id }.isRead && activity.title == "Notifications (1 unread)" }

        val markAll = activity.findViewById<Button>(R.id.btnMarkAllRead)
        markAll.performClick()
        waitUntil { !markAll.isEnabled }
        assertEquals(0.5f, markAll.alpha)
        assertTrue(backend.notificationsOf(user).all { it.isRead })
        assertEquals("Notifications", activity.title)
    }

    @Test
    fun `a row shows the server's UTC time in the device's zone`() {
        val user = newUser()
        backend.addNotification(user, "Timed", "Body", createdAt = 1_700_000_000_000L) // 2023-11-14 22:13:20 UTC
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            val activity = openList(user)
            waitUntil { activity.row(0) != null }
            assertEquals("Nov 15, 03:43", activity.row(0)!!.text(R.id.tvTime))
            assertEquals("a fraction of a second, not milliseconds", "Nov 15, 03:43",
                com.veldetix.adapters.NotificationAdapter.formatTime("2023-11-14T22:13:20.999999Z"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun `the native list shows its empty state and the server's error`() {
        val empty = openList(newUser())
        waitUntil { empty.findViewById<View>(R.id.layoutEmpty).visibility == View.VISIBLE }

        val failing = openList(999_999L)
        val error = failing.findViewById<TextView>(R.id.tvError)
        waitUntil { error.visibility == View.VISIBLE }
        assertTrue(error.text.startsWith("HTTP error: 404"))
        assertEquals(View.GONE, failing.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun `the realtime list loads, adds streamed items on top and marks all read from its menu`() {
        val user = newUser()
        backend.addNotification(user, "First", "One")
        backend.addNotification(user, "Second", "Two", isRead = true)
        val loads = calls("/notifications/get-user-notifications")
        val activity = Robolectric.buildActivity(NotificationActivity::class.java, NotificationActivity.newIntent(context, user)).setup().get()
        val adapter = activity.recycler().adapter as com.veldetix.adapters.NotificationAdapter

        waitUntil { activity.supportActionBar?.subtitle == "Real-time \u25cf" }
        loaded(loads + 2)
        assertEquals(listOf("Second", "First"), adapter.currentList.map { it.title })
        assertEquals("Notifications (1)", activity.supportActionBar?.title)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals("Refresh", menu.findItem(R.id.action_refresh).title)
        assertTrue(activity.recycler().parent is SwipeRefreshLayout)
        assertTrue(menu.performIdentifierAction(R.id.action_refresh, 0))
        loaded(loads + 3)

        backend.addNotification(user, "Live", "Three")
        waitUntil { adapter.currentList.firstOrNull()?.title == "Live" && activity.supportActionBar?.title == "Notifications (2)" }
        assertEquals("New: Live", ShadowToast.getTextOfLatestToast())

        assertTrue(menu.performIdentifierAction(R.id.action_mark_all_read, 0))
        waitUntil { activity.supportActionBar?.title == "Notifications" }
        assertTrue(backend.notificationsOf(user).all { it.isRead })
    }

    @Test
    fun `the realtime list holds one stream, shows a streamed item once and nothing streams after it is destroyed`() {
        val user = newUser()
        val loads = calls("/notifications/get-user-notifications")
        val screen = Robolectric.buildActivity(NotificationActivity::class.java, NotificationActivity.newIntent(context, user)).setup()
        val activity = screen.get()
        val empty = activity.findViewById<View>(R.id.layoutEmpty)
        waitUntil { activity.supportActionBar?.subtitle == "Real-time \u25cf" }
        loaded(loads + 2)
        assertEquals(View.VISIBLE, empty.visibility)

        val live = backend.addNotification(user, "Live", "Once")
        waitUntil { empty.visibility == View.GONE && activity.recycler().visibility == View.VISIBLE }
        // The server streams an item the list already holds.
        val toasts = ShadowToast.shownToastCount()
        backend.sendEvent(user, "notification", "{\"id\":${live.id},\"title\":\"Live\",\"body\":\"Once\",\"type\":\"general\",\"created_at\":\"2026-01-01T00:00:00.000000Z\"}")
        waitUntil { ShadowToast.shownToastCount() == toasts + 1 }
        loaded(loads + 2)
        assertEquals(listOf("Live"), (activity.recycler().adapter as com.veldetix.adapters.NotificationAdapter).currentList.map { it.title })
        assertEquals(1, calls("/api/realtime/stream/$user"))

        screen.pause().stop().destroy()
        backend.addNotification(user, "After", "Gone")
        Thread.sleep(1000)
        assertFalse(posted().any { it.title == "After" })
        assertEquals(1, calls("/api/realtime/stream/$user"))
    }

    @Test
    fun `a tap on the realtime list opens the detail dialog, marks the item read and recounts the title`() {
        val user = newUser()
        val item = backend.addNotification(user, "Details", "The whole text")
        val loads = calls("/notifications/get-user-notifications")
        val activity = Robolectric.buildActivity(NotificationActivity::class.java, NotificationActivity.newIntent(context, user)).setup().get()
        loaded(loads + 2)
        waitUntil { activity.row(0) != null && activity.supportActionBar?.title == "Notifications (1)" }

        activity.row(0)!!.findViewById<View>(R.id.cardNotification).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Mark as Read", dialog.getButton(PlatformDialog.BUTTON_NEUTRAL).text)
        waitUntil { backend.notificationsOf(user).first { it.id == item.id }.isRead && activity.supportActionBar?.title == "Notifications" }
    }

    @Test
    fun `the realtime list without a user id says so and finishes`() {
        val screen = Robolectric.buildActivity(NotificationActivity::class.java, Intent(context, NotificationActivity::class.java)).create()
        assertEquals("Invalid user ID", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.get().isFinishing)
        screen.destroy()
    }
}
