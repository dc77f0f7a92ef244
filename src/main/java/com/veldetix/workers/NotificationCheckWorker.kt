/*
 * Runs a one-off, network-gated check of one user's notifications in the background. checkNow puts
 * the user id into the work input and enqueues the request under a per-user unique name.
 * WorkManager later calls doWork, which reads the id back and asks NotificationRepository for the
 * check. The outcome maps to a WorkManager Result: success after a good check, retry after a
 * failed or throwing one, and failure when no usable id was given.
 */
package com.veldetix.workers

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.veldetix.services.NotificationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationCheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    private val notificationRepository = NotificationRepository(applicationContext)

    companion object {
        private const val TAG = "NotificationCheckWorker"

        // With REPLACE, a second call for the same user cancels any pending or running check and
        // enqueues this one in its place.
        fun checkNow(context: Context, userId: Long) {
            val workRequest = OneTimeWorkRequestBuilder<NotificationCheckWorker>()
                .setInputData(workDataOf("user_id" to userId))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "notification_check_$userId",
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // A missing key gives the default 0, which also serves as the invalid marker, so an id
            // of 0 is never checked and failure() ends the work without retries.
            val userId = inputData.getLong("user_id", 0L)
            if (userId == 0L) {
                Log.e(TAG, "Invalid user ID")
                return@withContext Result.failure()
            }

            Log.d(TAG, "Checking notifications for user $userId")

            notificationRepository.checkNewNotifications(userId)
                .onSuccess { response ->
                    Log.d(TAG, "Check completed. Has new: ${response.hasNew}, Unread count: ${response.totalUnreadCount}")
                }
                .onFailure { error ->
                    Log.e(TAG, "Check failed: ${error.message}")
                    // onFailure is inline, so this labeled return exits doWork with retry() and
                    // skips success() below.
                    return@withContext Result.retry()
                }

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Check error", e)
            Result.retry()
        }
    }
}
