/*
 * Keeps an in-memory copy of a user's notifications and unread count, exposes both as read-only
 * state flows, and syncs that copy with the server through the API service. The fetch,
 * mark-as-read, mark-all and check-new calls each run on the IO dispatcher, return a Result, and
 * rewrite the flows only on success. Check-new merges newly reported items at the front, then runs
 * a forced fetch that replaces the list. The real-time helpers change the flows directly without
 * network calls, and clearCache resets the flows and asks the preferences manager to clear its
 * stored cache.
 */
package com.veldetix.notification.repository

import android.content.Context
import android.util.Log
import com.veldetix.notification.data.CheckNewRequest
import com.veldetix.notification.data.CheckNewResponse
import com.veldetix.notification.data.MarkAllAsReadRequest
import com.veldetix.notification.data.MarkAsReadRequest
import com.veldetix.notification.data.NotificationItem
import com.veldetix.notification.data.NotificationRequest
import com.veldetix.notification.data.NotificationResponse
import com.veldetix.notification.network.NotificationApiClient
import com.veldetix.notification.network.NotificationApiService
import com.veldetix.notification.utils.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Notification repository for managing notification data with caching
 */
class NotificationRepository(private val context: Context) {
    
    /**
     * The service is taken from NotificationApiClient rather than passed into the constructor.
     */
    private val apiService: NotificationApiService = NotificationApiClient.apiService
    /**
     * Holds the last-fetch and last-check timestamps that getUserNotifications and
     * checkNewNotifications read and write.
     */
    private val preferencesManager = PreferencesManager(context)
    
    // State flows for UI observation
    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())
    /**
     * Callers observe this read-only view; only the methods of this class write the list.
     */
    val notifications: StateFlow<List<NotificationItem>> = _notifications
    
    private val _unreadCount = MutableStateFlow(0)
    /**
     * Set from server counts or adjusted locally, so it is not derived from the isRead flags in
     * the cached list.
     */
    val unreadCount: StateFlow<Int> = _unreadCount
    
    private val _isLoading = MutableStateFlow(false)
    /**
     * Only getUserNotifications toggles this; the other network calls leave it untouched.
     */
    val isLoading: StateFlow<Boolean> = _isLoading
    
    private val _error = MutableStateFlow<String?>(null)
    /**
     * Only getUserNotifications writes an error message here; the other methods just log and
     * return a failure.
     */
    val error: StateFlow<String?> = _error
    
    companion object {
        private const val TAG = "NotificationRepository"
    }

    /**
     * Fetch notifications from API and update cache
     */
    suspend fun getUserNotifications(
        userId: Long,
        limit: Int = 20,
        offset: Int = 0,
        forceRefresh: Boolean = false
    ): Result<NotificationResponse> = withContext(Dispatchers.IO) {
        // Check cache first if not forcing refresh
        if (!forceRefresh && _notifications.value.isNotEmpty()) {
            // A non-empty cache short-circuits the call with a synthesized success response. Limit
            // and offset are not consulted here, so the cached list is returned whichever page is
            // asked for. An empty cache always goes to the network.
            return@withContext Result.success(
                NotificationResponse(
                    status = "success",
                    data = _notifications.value,
                    unreadCount = _unreadCount.value
                )
            )
        }
        
        // The old error is cleared before the request so a stale message does not outlive a new
        // attempt; the finally block resets loading on every exit path.
        _isLoading.value = true
        _error.value = null
        
        try {
            val response = apiService.getUserNotifications(
                NotificationRequest(userId, limit, offset)
            )
            
            // The null check on the body is what makes the !! on the next line hold.
            if (response.isSuccessful && response.body() != null) {
                val notificationResponse = response.body()!!
                
                if (notificationResponse.status == "success") {
                    // Update state flows
                    _notifications.value = notificationResponse.data ?: emptyList()
                    // The server's count replaces any local adjustments made by markAsRead or
                    // addNotificationToCache. A null data field becomes an empty list, so the next
                    // unforced call fetches again.
                    _unreadCount.value = notificationResponse.unreadCount
                    
                    // Update last fetch time
                    preferencesManager.setLastNotificationFetch(System.currentTimeMillis())
                    
                    Log.d(TAG, "Successfully fetched ${_notifications.value.size} notifications")
                    Result.success(notificationResponse)
                } else {
                    // A 2xx response whose status is not "success" is still treated as a failure.
                    val errorMsg = "API returned error status: ${notificationResponse.status}"
                    _error.value = errorMsg
                    Log.e(TAG, errorMsg)
                    Result.failure(Exception(errorMsg))
                }
            } else {
                val errorMsg = "HTTP error: ${response.code()} - ${response.message()}"
                _error.value = errorMsg
                Log.e(TAG, errorMsg)
                Result.failure(Exception(errorMsg))
            }
            
        } catch (e: Exception) {
            val errorMsg = "Network error: ${e.message}"
            _error.value = errorMsg
            Log.e(TAG, errorMsg, e)
            // The caller gets the original exception, while the error flow holds the prefixed
            // message.
            Result.failure(e)
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Mark a single notification as read
     */
    suspend fun markAsRead(userId: Long, notificationId: Long): Result<Boolean> = 
        withContext(Dispatchers.IO) {
        try {
            val response = apiService.markAsRead(
                MarkAsReadRequest(userId, notificationId)
            )
            
            // If the body is null, the safe call yields null, which is not "success", so the
            // failure branch runs.
            if (response.isSuccessful && response.body()?.status == "success") {
                // Update local cache; update() re-applies the change if a streamed item lands meanwhile.
                _notifications.update { list ->
                    list.map { notification ->
                        if (notification.id == notificationId) notification.copy(isRead = true) else notification
                    }
                }
                // Decremented once per successful call and clamped, so a count of 0 stays 0 rather
                // than becoming -1.
                _unreadCount.update { (it - 1).coerceAtLeast(0) }
                
                Log.d(TAG, "Successfully marked notification $notificationId as read")
                Result.success(true)
            } else {
                // The error flow is not set here. The message is the HTTP reason phrase even when
                // the HTTP call succeeded and only the body status failed.
                val errorMsg = "Failed to mark as read: ${response.message()}"
                Log.e(TAG, errorMsg)
                Result.failure(Exception(errorMsg))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error marking notification as read", e)
            Result.failure(e)
        }
    }

    /**
     * Mark all notifications as read
     */
    suspend fun markAllAsRead(userId: Long): Result<Boolean> = 
        withContext(Dispatchers.IO) {
        try {
            val response = apiService.markAllAsRead(MarkAllAsReadRequest(userId))
            
            if (response.isSuccessful && response.body()?.status == "success") {
                // Update local cache
                val currentList = _notifications.value.map { 
                    // Every cached item is copied with isRead set, and the count is zeroed without
                    // asking the server.
                    it.copy(isRead = true) 
                }
                _notifications.value = currentList
                _unreadCount.value = 0
                
                Log.d(TAG, "Successfully marked all notifications as read")
                Result.success(true)
            } else {
                val errorMsg = "Failed to mark all as read: ${response.message()}"
                Log.e(TAG, errorMsg)
                Result.failure(Exception(errorMsg))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error marking all notifications as read", e)
            Result.failure(e)
        }
    }

    /**
     * Check for new notifications
     */
    suspend fun checkNewNotifications(userId: Long): Result<CheckNewResponse> = 
        withContext(Dispatchers.IO) {
        try {
            // The stored check time is sent so the server can report what arrived since the last
            // successful check.
            val lastCheckTime = preferencesManager.getLastNotificationCheck()
            
            val response = apiService.checkNewNotifications(
                CheckNewRequest(userId, lastCheckTime)
            )
            
            if (response.isSuccessful && response.body() != null) {
                val checkResponse = response.body()!!
                
                // The server's total replaces the local count, and the check time is advanced only
                // on this success path.
                if (checkResponse.status == "success") {
                    // Update unread count
                    _unreadCount.value = checkResponse.totalUnreadCount
                    
                    // Update last check time
                    preferencesManager.setLastNotificationCheck(System.currentTimeMillis())
                    
                    // If there are new notifications, refresh the list
                    if (checkResponse.hasNew) {
                        Log.d(TAG, "Found ${checkResponse.newNotifications.size} new notifications")
                        
                        // Add new notifications to the beginning of the list
                        val currentList = _notifications.value.toMutableList()
                        // Each item not already present by id is inserted at index 0, so the batch
                        // ends up reversed in front. For example, cache [x] with new [a, b]
                        // becomes [a, x] and then [b, a, x].
                        checkResponse.newNotifications.forEach { newNotification ->
                            if (!currentList.any { it.id == newNotification.id }) {
                                currentList.add(0, newNotification)
                            }
                        }
                        _notifications.value = currentList
                        
                        // Fetch fresh data from server
                        getUserNotifications(userId, forceRefresh = true)
                    }
                    
                    // The nested forced fetch replaces the merged list with the default page of 20
                    // and overwrites the count again, but its outcome is ignored; the check
                    // response is returned either way.
                    Result.success(checkResponse)
                } else {
                    val errorMsg = "Check new API error: ${checkResponse.status}"
                    Log.e(TAG, errorMsg)
                    Result.failure(Exception(errorMsg))
                }
            } else {
                val errorMsg = "Check new HTTP error: ${response.code()}"
                Log.e(TAG, errorMsg)
                Result.failure(Exception(errorMsg))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error checking new notifications", e)
            Result.failure(e)
        }
    }

    /**
     * Get current unread count
     */
    fun getCurrentUnreadCount(): Int = _unreadCount.value

    /**
     * Get current notifications list
     */
    fun getCurrentNotifications(): List<NotificationItem> = _notifications.value

    /**
     * Clear error state
     */
    fun clearError() {
        _error.value = null
    }

    /**
     * Clear all cached notifications
     */
    fun clearCache() {
        // With the list empty, the next getUserNotifications call goes to the network even without
        // forceRefresh.
        _notifications.value = emptyList()
        _unreadCount.value = 0
        _error.value = null
        preferencesManager.clearNotificationCache()
    }

    /**
     * Add a notification to the cache (for real-time notifications)
     */
    fun addNotificationToCache(notification: NotificationItem) {
        // update re-runs the lambda if another writer changed the list meanwhile, so neither
        // change is lost. distinctBy keeps the first occurrence, so the new item replaces any
        // older entry with the same id. For example, [5(old), 7] plus 5(new) becomes [5(new), 7].
        _notifications.update { list ->
            val currentList = list.toMutableList()
            
            // Add to beginning of list, keeping only the first entry per id
            currentList.add(0, notification)
            currentList.distinctBy { it.id }
        }
        
        // Update unread count if notification is unread
        if (!notification.isRead) {
            // The increment happens whether or not the id was already cached.
            _unreadCount.update { it + 1 }
        }
        
        Log.d(TAG, "Added real-time notification to cache: ${notification.title}")
    }

    /**
     * Update unread count locally (for real-time updates)
     */
    fun updateUnreadCount(count: Int) {
        // Overwrites the count as given, with no clamp, unlike the decrement in markAsRead.
        _unreadCount.value = count
        Log.d(TAG, "Updated unread count: $count")
    }
}
