package com.veldetix.notification.network

import com.veldetix.network.ApiClient

/**
 * Built from ApiClient's Retrofit, so it shares the base URL and the session-cookie interceptor.
 */
object NotificationApiClient {
    val apiService: NotificationApiService = ApiClient.retrofit.create(NotificationApiService::class.java)
}
