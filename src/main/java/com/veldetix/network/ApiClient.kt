package com.veldetix.network

import android.webkit.CookieManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Both clients read cookies on every request, so a WebView login takes effect without rebuilding
 * them.
 */
object ApiClient {
    /**
     * Must end with "/": Retrofit rejects a base URL without it, and getSSEUrl appends paths
     * directly. A run may point the app elsewhere with the system property veldetix.base_url.
     */
    val BASE_URL: String = System.getProperty("veldetix.base_url") ?: "https://app.sample-host.example/"

    // OkHttp client that forwards the WebView session cookies
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            val originalRequest = chain.request()
            val cookieManager = CookieManager.getInstance()
            // Returns null when no cookie is stored.
            val cookies = cookieManager.getCookie(BASE_URL)

            val requestBuilder = originalRequest.newBuilder()

            // Add session cookie if available
            if (!cookies.isNullOrEmpty()) {
                requestBuilder.addHeader("Cookie", cookies)
            }

            chain.proceed(requestBuilder.build())
        })
        .build()

    // Retrofit instance
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // Notification service
    val notificationService: NotificationApiService = retrofit.create(NotificationApiService::class.java)

    // Auth service
    val authService: AuthApiService = retrofit.create(AuthApiService::class.java)

    // Sign-in and profile service
    val accountService: AuthService = retrofit.create(AuthService::class.java)

    // SSE client (separate for streaming)
    val sseClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            val originalRequest = chain.request()
            val cookieManager = CookieManager.getInstance()
            val cookies = cookieManager.getCookie(BASE_URL)

            val requestBuilder = originalRequest.newBuilder()

            if (!cookies.isNullOrEmpty()) {
                requestBuilder.addHeader("Cookie", cookies)
            }

            chain.proceed(requestBuilder.build())
        })
        .build()

    // SSE URL builder
    fun getSSEUrl(userId: Long): String {
        // E.g. userId 42 gives ".../api/realtime/stream/42". Open it with sseClient, whose 60 s
        // read timeout ends a stream that stays silent that long.
        return "${BASE_URL}api/realtime/stream/$userId"
    }
}
