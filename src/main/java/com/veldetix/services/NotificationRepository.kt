/*
 * Wraps the notification endpoints of ApiClient.notificationService for this device, running each
 * call on Dispatchers.IO and returning a Result instead of throwing, with failures logged. A
 * private SharedPreferences file holds four values: the user id, a registered flag, the highest
 * notification id seen and the last poll time. Registration writes the first two.
 * getUserNotifications and pollNotifications advance the id, while checkNewNotifications and
 * pollNotifications store a time that the next poll sends back. Writes and fetches differ in what
 * counts as success: writes also need a body status of "success", whereas fetches accept any
 * successful HTTP response.
 */
package com.veldetix.services

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.veldetix.models.DeviceTokenRequest
import com.veldetix.models.NotificationItem
import com.veldetix.models.NotificationResponse
import com.veldetix.models.NotificationStats
import com.veldetix.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationRepository(private val context: Context) {

    private val apiService = ApiClient.notificationService
    /**
     * Every method shares this one preferences file, so the cursors written by one fetch are the
     * ones read by the next poll, whichever method made it.
     */
    private val prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "NotificationRepository"
        private const val PREF_USER_ID = "user_id"
        private const val PREF_DEVICE_TOKEN_REGISTERED = "device_token_registered"
        private const val PREF_LAST_NOTIFICATION_ID = "last_notification_id"
        private const val PREF_LAST_POLL_TIME = "last_poll_time"
    }

    // User Management
    fun getUserId(): Long {
        // Gives 0 until setUserId or a successful registerDeviceToken has stored an id.
        return prefs.getLong(PREF_USER_ID, 0L)
    }

    fun setUserId(userId: Long) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getUserId right after this call already sees the new id.
        prefs.edit().putLong(PREF_USER_ID, userId).apply()
    }

    // Device Token Management
    suspend fun registerDeviceToken(userId: Long, deviceToken: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Device id and app version come from the private helpers below, which fall back to
            // "unknown" and "1.0" rather than failing the registration.
            val request = DeviceTokenRequest(
                userId = userId,
                deviceToken = deviceToken,
                deviceType = "android",
                deviceId = getDeviceId(),
                appVersion = getAppVersion()
            )

            val response = apiService.registerDeviceToken(request)

            // A successful HTTP code alone is not enough: a null body or any status other than
            // "success" takes the failure branch.
            if (response.isSuccessful && response.body()?.status == "success") {
                prefs.edit()
                    .putBoolean(PREF_DEVICE_TOKEN_REGISTERED, true)
                    .apply()
                // Registration also stores the user id, so getUserId returns it afterwards without
                // a separate setUserId call.
                setUserId(userId)
                Log.d(TAG, "Device token registered successfully")
                Result.success(true)
            } else {
                Log.e(TAG, "Failed to register device token: ${response.message()}")
                Result.failure(Exception("Server error: ${response.message()}"))
            }
        } catch (e: Exception) {
            // Any Exception from building the request or from the call, such as a network error,
            // becomes a failed Result here instead of reaching the caller.
            Log.e(TAG, "Error registering device token", e)
            Result.failure(e)
        }
    }

    suspend fun unregisterDeviceToken(userId: Long, deviceToken: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            // Every field goes out as a string, with ids written as decimal text, matching the
            // other map-based requests below.
            val request = mapOf(
                "user_id" to userId.toString(),
                "device_token" to deviceToken
            )

            val response = apiService.unregisterDeviceToken(request)

            if (response.isSuccessful && response.body()?.status == "success") {
                // Only the registered flag is cleared; the stored user id and the polling cursors
                // stay as they were.
                prefs.edit()
                    .putBoolean(PREF_DEVICE_TOKEN_REGISTERED, false)
                    .apply()
                Log.d(TAG, "Device token unregistered successfully")
                Result.success(true)
            } else {
                Log.e(TAG, "Failed to unregister device token: ${response.message()}")
                Result.failure(Exception("Server error: ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error unregistering device token", e)
            Result.failure(e)
        }
    }

    // Notification Management
    suspend fun getUserNotifications(userId: Long, limit: Int = 20, offset: Int = 0): Result<List<NotificationItem>> = withContext(Dispatchers.IO) {
        try {
            // limit and offset page through the list, so the defaults ask for the first 20 and
            // offset 20 asks for the next 20.
            val request = mapOf(
                "user_id" to userId.toString(),
                "limit" to limit.toString(),
                "offset" to offset.toString()
            )

            val response = apiService.getUserNotifications(request)

            if (response.isSuccessful) {
                // A successful response with no body or no data counts as an empty page and is
                // returned as success.
                val notifications = response.body()?.data ?: emptyList()

                // Update the last notification ID for polling
                if (notifications.isNotEmpty()) {
                    // The stored id only moves forward: with 50 stored, an older page holding ids
                    // 10..29 leaves it at 50.
                    val lastId = maxOf(notifications.maxOfOrNull { it.id } ?: 0L, prefs.getLong(PREF_LAST_NOTIFICATION_ID, 0L))
                    prefs.edit().putLong(PREF_LAST_NOTIFICATION_ID, lastId).apply()
                }

                Result.success(notifications)
            } else {
                Log.e(TAG, "Failed to get notifications: ${response.message()}")
                Result.failure(Exception("Server error: ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting notifications", e)
            Result.failure(e)
        }
    }

    suspend fun markAsRead(userId: Long, notificationId: Long): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val request = mapOf(
                "user_id" to userId.toString(),
                "notification_id" to notificationId.toString()
            )

            val response = apiService.markAsRead(request)

            // Marking as read leaves every stored cursor untouched, and markAllAsRead below does
            // the same.
            if (response.isSuccessful && response.body()?.status == "success") {
                Result.success(true)
            } else {
                Log.e(TAG, "Failed to mark as read: ${response.message()}")
                Result.failure(Exception("Server error: ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error marking notification as read", e)
            Result.failure(e)
        }
    }

    suspend fun markAllAsRead(userId: Long): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val request = mapOf("user_id" to userId.toString())

            val response = apiService.markAllAsRead(request)

            if (response.isSuccessful && response.body()?.status == "success") {
                Result.success(true)
            } else {
                Log.e(TAG, "Failed to mark all as read: ${response.message()}")
                Result.failure(Exception("Server error: ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error marking all notifications as read", e)
            Result.failure(e)
        }
    }

    // Polling for new notifications
    suspend fun checkNewNotifications(userId: Long): Result<NotificationResponse> = withContext(Dispatchers.IO) {
        try {
            // On the very first call nothing is stored yet, so the server receives last_check "0".
            val lastCheck = prefs.getLong(PREF_LAST_POLL_TIME, 0L)
            val request = mapOf(
                "user_id" to userId.toString(),
                "last_check" to lastCheck.toString()
            )

            val response = apiService.checkNewNotifications(request)

            if (response.isSuccessful) {
                // If a successful response has an empty body, this !! throws, and the catch below
                // turns that into a failed Result.
                val result = response.body()!!
                // The server's time, as pollNotifications stores under the same key; the device
                // clock only when the server sends none. It goes out as last_check on the next call.
                prefs.edit().putLong(PREF_LAST_POLL_TIME, result.serverTime.takeIf { it > 0 } ?: System.currentTimeMillis()).apply()
                Result.success(result)
            } else {
                Log.e(TAG, "Failed to check new notifications: ${response.message()}")
                Result.failure(Exception("Server error: ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking new notifications", e)
            Result.failure(e)
        }
    }

    // Polls using the last seen notification ID and poll time
    suspend fun pollNotifications(userId: Long): Result<NotificationResponse> = withContext(Dispatchers.IO) {
        try {
            // Both cursors default to 0 when nothing is stored, so a first poll sends "0" for
            // each.
            val lastNotificationId = prefs.getLong(PREF_LAST_NOTIFICATION_ID, 0L)
            val lastPollTime = prefs.getLong(PREF_LAST_POLL_TIME, 0L)

            val request = mapOf(
                "user_id" to userId.toString(),
                "last_notification_id" to lastNotificationId.toString(),
                "last_poll_time" to lastPollTime.toString()
            )

            val response = apiService.pollNotifications(request)

            if (response.isSuccessful) {
                val result = response.body()!!

                // Update last poll time
                if (result.serverTime > 0) {
                    prefs.edit().putLong(PREF_LAST_POLL_TIME, result.serverTime).apply()
                }

                // Update last notification ID
                result.notifications?.let { notifications ->
                    if (notifications.isNotEmpty()) {
                        // This sets the stored id to the batch's highest id directly, without the
                        // maxOf against the stored value that getUserNotifications uses; with 50
                        // stored, a batch holding 51..53 stores 53.
                        val lastId = notifications.maxOfOrNull { it.id } ?: 0L
                        prefs.edit().putLong(PREF_LAST_NOTIFICATION_ID, lastId).apply()
                    }
                }

                // The whole response is returned, so callers read both the notifications and
                // serverTime from it.
                Result.success(result)
            } else {
                Log.e(TAG, "Failed to poll notifications: ${response.message()}")
                Result.failure(Exception("Server error: ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error polling notifications", e)
            Result.failure(e)
        }
    }

    // Statistics
    suspend fun getNotificationStats(userId: Long): Result<NotificationStats> = withContext(Dispatchers.IO) {
        try {
            val request = mapOf("user_id" to userId.toString())

            val response = apiService.getNotificationStats(request)

            // A successful response without stats counts as a failure, which lets the !! below
            // dereference only values already checked for null.
            if (response.isSuccessful && response.body()?.stats != null) {
                Result.success(response.body()!!.stats!!)
            } else {
                Log.e(TAG, "Failed to get notification stats: ${response.message()}")
                Result.failure(Exception("Server error: ${response.message()}"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting notification stats", e)
            Result.failure(e)
        }
    }

    // Helper methods
    private fun getDeviceId(): String {
        // ANDROID_ID is read from the secure settings, and a null result is sent as "unknown".
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    }

    private fun getAppVersion(): String {
        // getPackageInfo can throw for a package name it cannot find; that case and a null
        // versionName both give "1.0".
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0"
        } catch (e: Exception) {
            "1.0"
        }
    }

    fun isDeviceTokenRegistered(): Boolean {
        // This reads only the local flag set by the last successful register or unregister call,
        // never the server, and is false until one succeeds.
        return prefs.getBoolean(PREF_DEVICE_TOKEN_REGISTERED, false)
    }
}
