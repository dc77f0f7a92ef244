/*
 * Runs the workers and the services-package notification classes under WorkManager's test support
 * and the backend. It covers NotificationWorker's scheduling, cancelling and result rules, and the
 * results of the sync and check workers for a missing, unknown or known user. It also follows
 * services.NotificationManager's lifecycle from registration to cleanup, and the services
 * repository's stats, tokens and cursors. run builds one worker with an optional user_id and
 * blocks until its Result is ready, so every outcome is read synchronously.
 */
package com.veldetix

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.veldetix.activities.NotificationActivity
import com.veldetix.notification.worker.NotificationWorker
import com.veldetix.services.NotificationManager
import com.veldetix.services.NotificationRepository
import com.veldetix.workers.NotificationCheckWorker
import com.veldetix.workers.NotificationSyncWorker
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WorkersTest : AppTest() {

    /**
     * Reified, so run<W>() names the worker class; without a user the input data is empty.
     */
    private inline fun <reified W : androidx.work.ListenableWorker> run(userId: Long? = null): Result =
        runBlocking {
            TestListenableWorkerBuilder<W>(context)
                .setInputData(if (userId == null) workDataOf() else workDataOf("user_id" to userId))
                .build().startWork().get()
        }

    @Test
    fun `NotificationWorker is scheduled, cancelled, and shows what a check finds`() {
        NotificationWorker.schedulePeriodicCheck(context)
        NotificationWorker.scheduleImmediateCheck(context)
        // Both schedule calls leave work enqueued; cancelAllWork then cancels the periodic work
        // and also the immediate one, under its own name.
        assertEquals(WorkInfo.State.ENQUEUED, workState(NotificationWorker.WORK_NAME))
        NotificationWorker.cancelAllWork(context)
        assertEquals(WorkInfo.State.CANCELLED, workState(NotificationWorker.WORK_NAME))
        assertEquals(WorkInfo.State.CANCELLED, workState("immediate_notification_check"))

        // Initialized before a user is stored, so the run's own init starts no realtime stream.
        runBlocking { manager().initialize() }
        val user = newUser()
        backend.addNotification(user, "Found by the worker", "Body", "alert")
        storeUser(user)
        // No input data is given, so the worker goes by the stored user.
        assertEquals(Result.success(), run<NotificationWorker>())
        assertEquals(listOf("Found by the worker"), posted().map { it.title })
    }

    @Test
    fun `NotificationWorker retries network failures and fails on others`() {
        assertEquals(Result.failure(), run<NotificationWorker>())
        // An unknown user gets a 404 from the backend, which is not a network error, so this run
        // also fails rather than retrying.
        storeUser(999_999L)
        assertEquals(Result.failure(), run<NotificationWorker>())

        val worker = TestListenableWorkerBuilder<NotificationWorker>(context).build()
        // isNetworkError is private, so it is reached through reflection.
        val isNetworkError = NotificationWorker::class.java.getDeclaredMethod("isNetworkError", Throwable::class.java)
            .apply { isAccessible = true }
        // The message is matched regardless of case, as "Read TIMEOUT" shows; a null message
        // counts as no network error.
        listOf("Network error", "Connection refused", "Read TIMEOUT", "Host unreachable")
            .forEach { assertTrue(it, isNetworkError.invoke(worker, Exception(it)) as Boolean) }
        listOf("Check new HTTP error: 404", null).forEach { assertFalse(isNetworkError.invoke(worker, Exception(it)) as Boolean) }
    }

    @Test
    fun `NotificationSyncWorker posts each polled item, opening the user's list`() {
        val user = newUser()
        backend.addNotification(user, "Polled one", "Body")
        backend.addNotification(user, "Polled two", "Body")

        assertEquals(Result.success(), run<NotificationSyncWorker>(user))
        assertEquals(setOf("Polled one", "Polled two"), posted().map { it.title }.toSet())
        val intent = shadowOf(posted().first().contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, intent.component?.className)
        assertEquals(user, intent.getLongExtra("user_id", 0))

        // A second run over the same items posts nothing more.
        assertEquals(Result.success(), run<NotificationSyncWorker>(user))
        assertEquals("nothing new on the second poll", 2, posted().size)
    }

    @Test
    fun `sync and check workers fail without a user and retry when the server refuses`() {
        assertEquals(Result.failure(), run<NotificationSyncWorker>())
        assertEquals(Result.failure(), run<NotificationCheckWorker>())
        // Unlike NotificationWorker, these two retry when the server refuses an unknown user.
        assertEquals(Result.retry(), run<NotificationSyncWorker>(999_999L))
        assertEquals(Result.retry(), run<NotificationCheckWorker>(999_999L))
    }

    @Test
    fun `NotificationCheckWorker checks for the user`() {
        val user = newUser()
        val before = calls("/notifications/check-new")
        assertEquals(Result.success(), run<NotificationCheckWorker>(user))
        // One run makes exactly one check-new call.
        assertEquals(before + 1, calls("/notifications/check-new"))
    }

    @Test
    fun `services NotificationManager registers, syncs, follows the foreground and cleans up`() {
        val user = newUser()
        val manager = NotificationManager.getInstance(context)
        manager.initialize(user, "token-$user")
        // Token registration runs in the background, so the test waits until the backend holds the
        // token.
        waitUntil { backend.deviceTokens[user] == setOf("token-$user") }
        // The sync work's unique name carries the user id.
        assertEquals(WorkInfo.State.ENQUEUED, workState("notification_sync_$user"))

        val owner = ProcessLifecycleOwner.get()
        manager.onStart(owner)
        // Coming to the foreground opens the realtime stream.
        waitUntil { manager.isRealtimeConnected() }
        manager.onStop(owner)
        // idleFor advances the main looper's clock. After 29 s in the background the stream is
        // still open, and one more second closes it, so the delay is 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertTrue(manager.isRealtimeConnected())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(manager.isRealtimeConnected())

        manager.checkNotificationsNow()
        assertEquals(WorkInfo.State.ENQUEUED, workState("notification_check_$user"))
        // Cleanup cancels the user's sync work; initializing again afterwards registers the new
        // token.
        manager.cleanup()
        assertEquals(WorkInfo.State.CANCELLED, workState("notification_sync_$user"))
        manager.initialize(user, "token-again")
        waitUntil { backend.deviceTokens[user]?.contains("token-again") == true }
    }

    @Test
    fun `the repository's stats, poll and check cursors, token registration and unregistration`() {
        val user = newUser()
        backend.addNotification(user, "Read", "Body", isRead = true)
        backend.addNotification(user, "Unread", "Body")
        val repository = NotificationRepository(context)
        runBlocking {
            assertTrue(repository.registerDeviceToken(user, "token-a").isSuccess)
            assertTrue(repository.isDeviceTokenRegistered())
            val stats = repository.getNotificationStats(user).getOrThrow()
            // Two items, one of them read: total 2, unread 1, read 1.
            assertEquals(listOf(2, 1, 1), listOf(stats.totalNotifications, stats.unreadCount, stats.readCount))
            assertTrue(stats.hasDeviceToken)

            assertTrue(repository.unregisterDeviceToken(user, "token-a").isSuccess)
            assertFalse(repository.isDeviceTokenRegistered())
            assertTrue(backend.deviceTokens[user].isNullOrEmpty())
            // The first call already removed the token, so the second finds nothing and fails.
            assertTrue("an unknown token is refused", repository.unregisterDeviceToken(user, "token-a").isFailure)

            // The first page moves the poll cursor to the newest item. The page at offset 1 holds
            // only the older item and must not move the cursor back, so the poll finds nothing
            // newer.
            repository.getUserNotifications(user, 20, 0)
            repository.getUserNotifications(user, 1, 1)
            assertTrue("an older page keeps the poll cursor", repository.pollNotifications(user).getOrThrow().notifications.isNullOrEmpty())

            backend.clockOffsetMs = -3_600_000 // the server's clock an hour behind the device's
            try {
                // The first check stores the last check time.
                repository.checkNewNotifications(user)
                // Lets the clock move on, so Later is created after that check.
                Thread.sleep(10)
                backend.addNotification(user, "Later", "Body")
                // With the server an hour behind, Later is stamped about an hour before the
                // device's clock. A last check stored from the device's clock would lie an hour
                // past Later and hide it.
                assertTrue(repository.checkNewNotifications(user).getOrThrow().hasNew)
            } finally {
                // Reset in finally, so the offset never outlives this test, even when an assertion
                // fails.
                backend.clockOffsetMs = 0
            }
        }
    }
}
