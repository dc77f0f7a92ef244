/*
 * The app's start on this machine: Robolectric is the Android host and stubs/ the backend. It
 * starts the backend stand-in seeded from stubs/seed.json, points the app at it, does the host's
 * part that Robolectric leaves out (the AndroidX startup provider, the session cookie a web login
 * sets) and launches MainActivity, with the app's log on stdout. Run it with the README's start
 * command; it ends by itself.
 */
package com.veldetix.start

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.veldetix.MainActivity
import com.veldetix.NotificationBridge
import com.veldetix.notification.data.getFormattedType
import com.veldetix.notification.manager.VeldetixNotificationManager
import com.veldetix.services.NotificationManager
import com.veldetix.stubs.BackendStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Port 0 lets the system pick a free port; baseUrl reads the port actually taken.
        val backend = BackendStub().seed(File("stubs/seed.json")).start()
        System.setProperty("veldetix.base_url", backend.baseUrl)
        ShadowLog.stream = System.out
        println("== Backend stand-in at ${backend.baseUrl}")

        // The authority is the application id plus ".androidx-startup", the one
        // InitializationProvider is registered under.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.veldetix.androidx-startup")
        // Opens a session for user 7, so the backend's current-user call on this cookie answers as
        // signed in.
        CookieManager.getInstance().setCookie(backend.baseUrl, "session=${backend.openSession(7)}")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A fixed ANDROID_ID gives the same device identity on every run.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device-1")

        // setup takes the activity through create, start and resume before its views are read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The cast expects the WebView as the first child of the content view; any other layout
        // throws here.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val manager = VeldetixNotificationManager.getInstance(activity)
        println("== WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
        // "Android" is the name the page uses to reach the bridge.
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as NotificationBridge
        println("== JavaScript interface \"Android\": ${bridge.javaClass.name}")
        // Goes on only once the manager has both a stored user and an open stream, which the later
        // steps rely on.
        waitFor { manager.isRealtimeConnected() && manager.hasUserId() }

        // What the page does once it is up: load the list through the bridge.
        bridge.initializeNotifications()
        // Becomes non-null once the bridge has answered by evaluating script in the page.
        waitFor { shadowOf(webView).lastEvaluatedJavascript != null }
        println("== The bridge ran in the page: ${shadowOf(webView).lastEvaluatedJavascript}")
        println("== Stored user: ${manager.getCurrentUserId()}, realtime connected: ${manager.isRealtimeConnected()}, unread: ${manager.getCurrentUnreadCount()}")
        manager.notifications.value.forEach { println("==   [${if (it.isRead) " " else "*"}] ${it.getFormattedType()}: ${it.title}") }


        // The back office adds a notification while the stream is open.
        val added = backend.addNotification(7, "Extra tickets released", "200 more seats for Saturday.", "announcement")
        waitFor { manager.notifications.value.any { it.id == added.id } }
        val posted = shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        println("== Streamed in: ${manager.notifications.value.first().title}; unread: ${manager.getCurrentUnreadCount()}; " +
            "system notifications posted: ${posted.map { it.extras.getString("android.title") }}")

        // Opened again, the app finds the stored user and starts services.NotificationManager for it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Device tokens are registered in the background, so this waits until the backend holds
        // one.
        waitFor { backend.deviceTokens.isNotEmpty() }
        println("== Device tokens on the backend: ${backend.deviceTokens}")
        println("== Work enqueued: ${WorkManager.getInstance(context).getWorkInfosForUniqueWork("notification_sync_7").get().map { it.state }}")

        manager.stopRealtimeNotifications()
        NotificationManager.getInstance(context).cleanup()
        backend.stop()
    }

    /**
     * Checks the condition every 100 ms for up to the given number of seconds, idling the main
     * looper each round so that tasks posted there run. It returns at the limit without failing.
     * The final idle runs whatever the last check left queued.
     */
    private fun waitFor(seconds: Int = 15, condition: () -> Boolean) {
        // With the default of 15, end is 15 000 ms from now.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
