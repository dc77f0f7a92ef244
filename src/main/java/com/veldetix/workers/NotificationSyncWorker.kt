/*
 * Keeps one user's notifications in sync by polling on a schedule and posting a system
 * notification for each new item found. startPeriodicSync registers a repeating, network- and
 * battery-gated job under a per-user unique name, and stopPeriodicSync cancels it by that same
 * name. On each run, doWork reads the user id from the input and asks NotificationRepository for
 * new items. It hands each item to showSystemNotification. A failed or throwing poll is retried
 * under the backoff set at scheduling.
 */
package com.veldetix.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.veldetix.R
import com.veldetix.activities.NotificationActivity
import com.veldetix.services.NotificationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

class NotificationSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val notificationRepository = NotificationRepository(applicationContext)

    companion object {
        private const val TAG = "NotificationSyncWorker"
        private const val NOTIFICATION_CHANNEL_ID = "notification_sync_channel"
        private const val NOTIFICATION_ID = 1001
        const val KEY_USER_ID = "user_id"

        // KEEP leaves an existing job with the same name untouched. Calling this again for a user
        // who is already syncing neither restarts the schedule nor changes its input data.
        fun startPeriodicSync(context: Context, userId: Long) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            // 15 minutes is the shortest period WorkManager allows. With LINEAR backoff and a
            // 10000 ms base, retries wait about 10 s, then 20 s, then 30 s.
            val periodicWork = PeriodicWorkRequestBuilder<NotificationSyncWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setInputData(workDataOf(KEY_USER_ID to userId))
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000,
                    TimeUnit.MILLISECONDS
                )
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "notification_sync_$userId",
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWork
            )

            Log.d(TAG, "Periodic sync started for user $userId")
        }

        // The name must match the one built in startPeriodicSync exactly, or nothing is cancelled.
        fun stopPeriodicSync(context: Context, userId: Long) {
            WorkManager.getInstance(context).cancelUniqueWork("notification_sync_$userId")
            Log.d(TAG, "Periodic sync stopped for user $userId")
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // A missing id reads as 0 and ends this run with failure() instead of retry().
            val userId = inputData.getLong(KEY_USER_ID, 0L)
            if (userId == 0L) {
                Log.e(TAG, "Invalid user ID")
                return@withContext Result.failure()
            }

            Log.d(TAG, "Starting notification sync for user $userId")

            notificationRepository.pollNotifications(userId)
                .onSuccess { response ->
                    if (response.hasNewNotifications) {
                        // When the flag is set but the list is null, this logs zero items and
                        // posts nothing.
                        val notifications = response.notifications ?: emptyList()
                        Log.d(TAG, "Found ${notifications.size} new notifications")

                        // Show a system notification for each new item
                        notifications.forEach { notification ->
                            showSystemNotification(
                                title = notification.title,
                                body = notification.body,
                                userId = userId
                            )
                        }

                        Log.d(TAG, "Sync completed successfully")
                    } else {
                        Log.d(TAG, "No new notifications found")
                    }
                }
                .onFailure { error ->
                    Log.e(TAG, "Sync failed: ${error.message}")
                    // onFailure is inline, so this return leaves doWork itself with retry()
                    // instead of falling through to success().
                    return@withContext Result.retry()
                }

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Sync error", e)
            Result.retry()
        }
    }

    private fun showSystemNotification(title: String, body: String, userId: Long) {
        // The channel is built and registered on every call. Registering an existing channel id
        // again does not create a duplicate channel.
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create notification channel
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "App Notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications from the app"
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }

        notificationManager.createNotificationChannel(channel)

        // Intent to open NotificationActivity
        val intent = NotificationActivity.newIntent(applicationContext, userId)
        // Request code 0 is the same for every call. With FLAG_UPDATE_CURRENT, all these
        // notifications share one PendingIntent, whose extras are those of the latest call.
        // FLAG_IMMUTABLE is required on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build notification
        val notificationBuilder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        val notification = notificationBuilder.build()
        // The id comes from the title's hash, added with Int wraparound. Items with equal titles
        // replace one another instead of stacking, and items with different titles normally get
        // separate entries.
        notificationManager.notify(NOTIFICATION_ID + title.hashCode(), notification)
    }
}
