package com.veldetix.notification.network

import com.veldetix.notification.data.CheckNewRequest
import com.veldetix.notification.data.CheckNewResponse
import com.veldetix.notification.data.MarkAllAsReadRequest
import com.veldetix.notification.data.MarkAsReadRequest
import com.veldetix.notification.data.NotificationRequest
import com.veldetix.notification.data.NotificationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The same paths as network.NotificationApiService, with typed bodies.
 */
interface NotificationApiService {

    @POST("notifications/get-user-notifications")
    suspend fun getUserNotifications(@Body request: NotificationRequest): Response<NotificationResponse>

    @POST("notifications/mark-as-read")
    suspend fun markAsRead(@Body request: MarkAsReadRequest): Response<NotificationResponse>

    @POST("notifications/mark-all-as-read")
    suspend fun markAllAsRead(@Body request: MarkAllAsReadRequest): Response<NotificationResponse>

    @POST("notifications/check-new")
    suspend fun checkNewNotifications(@Body request: CheckNewRequest): Response<CheckNewResponse>
}
