package com.veldetix

import com.veldetix.models.CredentialVerificationRequest
import com.veldetix.models.LoginRequest
import com.veldetix.models.UserProfileRequest
import com.veldetix.network.ApiClient
import com.veldetix.utils.CookieManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkTest : AppTest() {

    private val cookies by lazy { CookieManager(context) }

    @Test
    fun `the session cookie gives the current user`() = runBlocking {
        val user = newUser()
        assertFalse(cookies.isUserAuthenticated())
        assertNull(cookies.waitForAuthentication(maxAttempts = 2, delayMs = 10))

        signIn(user)
        assertEquals(user, cookies.getCurrentUserId())
        assertEquals(user, cookies.waitForAuthentication(maxAttempts = 1))

        android.webkit.CookieManager.getInstance().setCookie(backend.baseUrl, "session=unknown")
        assertFalse("an unknown session is not signed in", cookies.isUserAuthenticated())
    }

    @Test
    fun `getCookie reads name=value pairs and clearAllCookies removes them`() {
        val webCookies = android.webkit.CookieManager.getInstance()
        webCookies.setCookie(backend.baseUrl, "token=a=b=c")
        webCookies.setCookie(backend.baseUrl, "lang=en")
        assertEquals("a=b=c", cookies.getCookie("token"))
        assertEquals("en", cookies.getCookie("lang"))
        assertNull(cookies.getCookie("missing"))

        cookies.clearAllCookies()
        assertNull(cookies.getCookie("lang"))
    }

    @Test
    fun `AuthService signs in, verifies, reads and updates the profile and changes the password`() = runBlocking {
        val user = newUser()
        val auth = ApiClient.accountService
        val login = auth.login(LoginRequest("020$user", "secret$user")).body()!!
        assertEquals(user, login.user?.id)
        assertTrue(login.token!!.isNotEmpty())
        assertFalse(auth.login(LoginRequest("020$user", "wrong")).isSuccessful)

        assertEquals(user, auth.verifyCredentials(CredentialVerificationRequest("020$user", "secret$user")).body()?.user_id)
        assertEquals("User $user", auth.getUserProfile(UserProfileRequest(user)).body()?.user?.name)

        assertEquals("success", auth.updateProfile(mapOf("user_id" to user, "name" to "Renamed")).body()?.status)
        assertEquals("Renamed", backend.user(user)?.name)

        val change = mapOf("user_id" to "$user", "current_password" to "secret$user", "new_password" to "fresh")
        assertEquals("success", auth.changePassword(change).body()?.status)
        assertEquals("error", auth.changePassword(change).body()?.status)
        assertTrue(auth.login(LoginRequest("020$user", "fresh")).isSuccessful)
    }

    @Test
    fun `the health check answers`() = runBlocking {
        assertEquals("ok", ApiClient.notificationService.healthCheck().body()?.get("status"))
    }
}
