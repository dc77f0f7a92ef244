package com.veldetix

import android.app.Application
import android.app.Notification
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.veldetix.notification.manager.VeldetixNotificationManager
import com.veldetix.notification.utils.PreferencesManager
import com.veldetix.services.NotificationManager
import com.veldetix.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs the app under Robolectric against one backend stand-in for the whole run (ApiClient reads
 * its URL once), and resets the app's singletons after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val backend: BackendStub by lazy {
            BackendStub(heartbeatMs = 500).start().also { System.setProperty("veldetix.base_url", it.baseUrl) }
        }
        private var lastUserId = 100L
    }

    val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUpHost() {
        backend
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).setMinimumLoggingLevel(Log.DEBUG).build()
        )
    }

    @After
    fun resetSingletons() {
        // Streams left open would hold OkHttp's five connections a host for later tests.
        backend.sendEvent(null, "close", "\"test over\"")
        (takeSingleton(VeldetixNotificationManager::class.java) as VeldetixNotificationManager?)?.stopRealtimeNotifications()
        (takeSingleton(NotificationManager::class.java) as NotificationManager?)?.stopRealtimeConnection()
    }

    private fun takeSingleton(type: Class<*>): Any? =
        type.getDeclaredField("INSTANCE").run { isAccessible = true; get(null).also { set(null, null) } }

    fun newUser(): Long = (++lastUserId).also { backend.addUser(it, "User $it", "user$it@example.com", "020$it", "secret$it") }

    fun signIn(userId: Long) = CookieManager.getInstance().setCookie(backend.baseUrl, "session=${backend.openSession(userId)}")

    fun storeUser(userId: Long) = PreferencesManager(context).setUserId(userId)

    fun manager() = VeldetixNotificationManager.getInstance(context)

    fun calls(path: String) = backend.calls.count { it == path }

    fun waitUntil(seconds: Long = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("condition not met in $seconds s", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /** Lets late answers and list commits land on the main looper. */
    fun settle() = repeat(3) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }

    fun logged(tag: String, prefix: String) = ShadowLog.getLogsForTag(tag).any { it.msg.startsWith(prefix) }

    /** Starts the app from its launcher activity and returns its WebView. */
    fun launchApp(): WebView {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    }

    fun posted(): List<Notification> =
        shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    val Notification.title: String? get() = extras.getString(Notification.EXTRA_TITLE)

    fun workState(name: String): WorkInfo.State? =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().lastOrNull()?.state
}
