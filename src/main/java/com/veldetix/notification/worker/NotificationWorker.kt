/*
 * Schedules and runs background jobs that ask VeldetixNotificationManager to check for new
 * notifications. The companion offers a unique periodic job, a one-time immediate job and
 * cancellation of both, all linked by one shared tag. doWork runs on the IO dispatcher,
 * initializes the manager before each check and turns its Result into a WorkManager result: a
 * successful check succeeds, a failure whose message looks network-related retries, and any other
 * failure or thrown exception fails.
 */
package com.veldetix.notification.worker

import android.content.Context
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.veldetix.notification.manager.VeldetixNotificationManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    companion object {
        private const val TAG = "NotificationWorker"
        /**
         * Unique name of the periodic job; together with KEEP it prevents duplicate periodic jobs.
         */
        const val WORK_NAME = "notification_check_work"
        
        fun schedulePeriodicCheck(context: Context) {
            // Periodic runs wait both for a network connection and for the battery not being low.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()
            
            // 15 minutes is the smallest period WorkManager allows; with a 5-minute flex, each run
            // may start anywhere from minute 10 to minute 15 of its window.
            val workRequest = PeriodicWorkRequest.Builder(
                NotificationWorker::class.java,
                15, TimeUnit.MINUTES,
                5, TimeUnit.MINUTES // Flex interval
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10,
                    TimeUnit.SECONDS
                )
                .addTag("NotificationWorker")
                .build()
            
            // KEEP leaves an already scheduled job untouched, so calling this again does not reset
            // its timing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
            
            Log.d(TAG, "Periodic notification check scheduled")
        }
        
        fun scheduleImmediateCheck(context: Context) {
            // Only a network connection is required here; unlike the periodic job, battery level
            // is not checked.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            
            val workRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .setConstraints(constraints)
                .addTag("NotificationWorker")
                .build()
            
            // REPLACE cancels a pending or running immediate check and enqueues the new one; its
            // name differs from WORK_NAME, so the periodic job is not affected.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "immediate_notification_check",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
            
            Log.d(TAG, "Immediate notification check scheduled")
        }
        
        fun cancelAllWork(context: Context) {
            // Both request types carry this tag, so this cancels the periodic and the immediate
            // work alike.
            WorkManager.getInstance(context).cancelAllWorkByTag("NotificationWorker")
            Log.d(TAG, "All notification work cancelled")
        }
    }
    
    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Starting background notification check")
                
                // initialize is called on every run, before checkForNewNotifications, rather than
                // relying on earlier setup.
                val notificationManager = VeldetixNotificationManager.getInstance(applicationContext)
                
                // Initialize the manager
                notificationManager.initialize()
                
                // Check for new notifications
                val result = notificationManager.checkForNewNotifications()
                
                // Both true and false from the check count as success; only the logged message
                // differs.
                result.fold(
                    onSuccess = { hasNewNotifications ->
                        Log.d(TAG, "Background check completed - ${if (hasNewNotifications) "new notifications found and displayed" else "no new notifications"}")
                        Result.success()
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Background notification check failed", error)
                        if (isNetworkError(error)) {
                            // The job is run again after its backoff delay instead of being marked
                            // as failed.
                            Result.retry()
                        } else {
                            // For the periodic job this ends only the current run, and the next
                            // period is still scheduled.
                            Result.failure()
                        }
                    }
                )
                
            } catch (e: Exception) {
                // Anything thrown by getInstance, initialize or the check ends here as failure,
                // never as retry, whatever its message says.
                Log.e(TAG, "Exception in notification worker", e)
                Result.failure()
            }
        }
    }
    
    private fun isNetworkError(error: Throwable): Boolean {
        // A null message becomes an empty string, matches no keyword and so counts as a
        // non-network error.
        val message = error.message?.lowercase() ?: ""
        // Case-insensitive substring test, e.g. "Connection refused" lowercases to contain
        // "connection" and leads to a retry.
        return message.contains("network") || 
               message.contains("connection") ||
               message.contains("timeout") ||
               message.contains("unreachable")
    }
}
