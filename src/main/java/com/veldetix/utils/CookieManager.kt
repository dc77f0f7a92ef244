/*
 * Turns the WebView session into a user ID by checking the cookie store for the API base URL and,
 * if it holds any cookies, asking the auth service who is signed in. Each failure case (no
 * cookies, unsuccessful response, unauthenticated body, missing user, exception) ends as null, so
 * callers see only an ID or null. The boolean check and the polling loop both reuse that one
 * lookup, while clearing and single-cookie reads work directly on the same shared WebView cookie
 * store.
 */
package com.veldetix.utils

import android.content.Context
import android.util.Log
import com.veldetix.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class CookieManager(private val context: Context) {
    
    companion object {
        private const val TAG = "CookieManager"
        private val BASE_URL = ApiClient.BASE_URL
    }
    
    /**
     * Runs on the IO dispatcher, and the empty-cookie check comes before the network call, so no
     * request is sent when nothing is stored for BASE_URL.
     */
    suspend fun getCurrentUserId(): Long? {
        return withContext(Dispatchers.IO) {
            try {
                val cookieManager = android.webkit.CookieManager.getInstance()
                val cookieString = cookieManager.getCookie(BASE_URL)
                
                // Only report whether cookies exist; their values hold session tokens
                Log.d(TAG, "Current cookies: ${if (cookieString.isNullOrEmpty()) "none" else "present"}")
                
                if (cookieString.isNullOrEmpty()) {
                    Log.w(TAG, "No cookies found")
                    return@withContext null
                }
                
                // Try to get user ID from the auth API
                val authService = ApiClient.authService
                val response = authService.getCurrentUser()
                
                if (response.isSuccessful) {
                    val authData = response.body()
                    Log.d(TAG, "Auth API response: $authData")
                    
                    // A null body, a non-"success" status, or an authenticated flag that is null
                    // or false all count as not signed in.
                    if (authData?.status == "success" && authData.authenticated == true) {
                        val userId = authData.user?.id
                        Log.d(TAG, "Found user ID: $userId")
                        return@withContext userId
                    } else {
                        Log.w(TAG, "User not authenticated")
                        return@withContext null
                    }
                } else {
                    Log.e(TAG, "API call failed: ${response.code()} - ${response.message()}")
                    return@withContext null
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "Error getting user ID from cookies", e)
                return@withContext null
            }
        }
    }
    
    suspend fun isUserAuthenticated(): Boolean {
        // Each call makes a new auth request, because no result is cached.
        return getCurrentUserId() != null
    }
    
    /**
     * The delay also follows the final failed attempt, so the defaults wait about 10 × 2000 ms =
     * 20 s plus request time before returning null. A maxAttempts of zero or less returns null at
     * once.
     */
    suspend fun waitForAuthentication(maxAttempts: Int = 10, delayMs: Long = 2000): Long? {
        repeat(maxAttempts) { attempt ->
            val userId = getCurrentUserId()
            if (userId != null) {
                Log.d(TAG, "User authenticated on attempt ${attempt + 1}, user ID: $userId")
                return userId
            }
            
            Log.d(TAG, "Attempt ${attempt + 1}/$maxAttempts: User not yet authenticated, waiting...")
            delay(delayMs)
        }
        
        Log.w(TAG, "User authentication timeout after $maxAttempts attempts")
        return null
    }
    
    fun clearAllCookies() {
        try {
            val cookieManager = android.webkit.CookieManager.getInstance()
            // Passing null means no callback reports when removal finishes. The flush then writes
            // the store to disk.
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            Log.d(TAG, "All cookies cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing cookies", e)
        }
    }
    
    fun getCookie(name: String): String? {
        return try {
            val cookieManager = android.webkit.CookieManager.getInstance()
            val cookieString = cookieManager.getCookie(BASE_URL)
            
            if (cookieString != null) {
                val cookies = cookieString.split(";")
                for (cookie in cookies) {
                    // The limit of 2 keeps any '=' inside the value, so "token=a=b" yields "a=b".
                    // Entries without '=' are skipped, and the first matching name wins.
                    val parts = cookie.trim().split("=", limit = 2)
                    if (parts.size == 2 && parts[0].trim() == name) {
                        return parts[1].trim()
                    }
                }
            }
            
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error getting cookie $name", e)
            null
        }
    }
}
