/*
 * Fetches the current user; the leading slash resolves against the host root.
 */
package com.veldetix.network

import com.veldetix.models.AuthResponse
import retrofit2.Response
import retrofit2.http.GET

interface AuthApiService {
    @GET("/api/user/current")
    suspend fun getCurrentUser(): Response<AuthResponse>
}
