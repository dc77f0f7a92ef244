/*
 * Declares the notification and realtime calls that ApiClient turns into notificationService,
 * sharing its cookie-forwarding client so requests carry the WebView session. Most bodies are
 * loose maps, so field names and value types go unchecked at compile time and must match what the
 * server expects. Each call returns the raw Response, so HTTP errors arrive as a status to inspect
 * rather than an exception.
 */
package com.veldetix.network

import com.veldetix.models.DeviceTokenRequest
import com.veldetix.models.NotificationResponse
import com.veldetix.models.NotificationStatsResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

@JvmSuppressWildcards // Retrofit rejects the wildcard that Map<String, Any> otherwise compiles to
interface NotificationApiService {

    @POST("notifications/get-user-notifications")
    suspend fun getUserNotifications(
        @Body request: Map<String, Any>
    ): Response<NotificationResponse>

    @POST("notifications/mark-as-read")
    suspend fun markAsRead(
        @Body request: Map<String, Any>
    ): Response<NotificationResponse>

    @POST("notifications/mark-all-as-read")
    suspend fun markAllAsRead(
        @Body request: Map<String, Any>
    ): Response<NotificationResponse>

    @POST("notifications/get-stats")
    suspend fun getNotificationStats(
        @Body request: Map<String, Any>
    ): Response<NotificationStatsResponse>

    @POST("notifications/register-device-token")
    suspend fun registerDeviceToken(
        @Body request: DeviceTokenRequest
    ): Response<NotificationResponse>

    /**
     * Values here are strings only, unlike the other map bodies.
     */
    @POST("notifications/unregister-device-token")
    suspend fun unregisterDeviceToken(
        @Body request: Map<String, String>
    ): Response<NotificationResponse>

    @POST("realtime/poll")
    suspend fun pollNotifications(
        @Body request: Map<String, Any>
    ): Response<NotificationResponse>

    @POST("notifications/check-new")
    suspend fun checkNewNotifications(
        @Body request: Map<String, Any>
    ): Response<NotificationResponse>

    /**
     * Gson decodes this untyped map with JSON numbers as Double.
     */
    @GET("realtime/health")
    suspend fun healthCheck(): Response<Map<String, Any>>
}
