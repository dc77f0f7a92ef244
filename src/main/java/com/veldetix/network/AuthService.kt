/*
 * Declares the sign-in and profile calls that ApiClient turns into accountService, each a suspend
 * POST whose body Gson writes as JSON and whose path resolves under the base URL. Each returns the
 * raw Response, so a non-2xx status does not throw, and callers must check isSuccessful and the
 * body themselves.
 */
package com.veldetix.network

import com.veldetix.models.ApiResponse
import com.veldetix.models.CredentialVerificationRequest
import com.veldetix.models.CredentialVerificationResponse
import com.veldetix.models.LoginRequest
import com.veldetix.models.LoginResponse
import com.veldetix.models.UserProfileRequest
import com.veldetix.models.UserProfileResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

@JvmSuppressWildcards // Retrofit rejects the wildcard that Map<String, Any> otherwise compiles to
interface AuthService {

    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    @POST("auth/verify-credentials")
    suspend fun verifyCredentials(@Body request: CredentialVerificationRequest): Response<CredentialVerificationResponse>

    @POST("auth/get-profile")
    suspend fun getUserProfile(@Body request: UserProfileRequest): Response<UserProfileResponse>

    @POST("auth/update-profile")
    suspend fun updateProfile(@Body profileData: Map<String, Any>): Response<ApiResponse>

    @POST("auth/change-password")
    suspend fun changePassword(@Body passwordData: Map<String, String>): Response<ApiResponse>
}
