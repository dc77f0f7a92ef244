package com.veldetix

import android.provider.Settings
import androidx.work.WorkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun `start loads the web app with the bridge and initializes for the session's user`() {
        val user = newUser()
        signIn(user)
        val webView = launchApp()

        assertEquals(backend.baseUrl, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is NotificationBridge)
        waitUntil { manager().getCurrentUserId() == user && manager().isRealtimeConnected() }
        assertEquals(WorkInfo.State.ENQUEUED, workState("notification_check_work"))

        (webView.context as MainActivity).executeJavaScript("window.ping()")
        waitUntil { shadowOf(webView).lastEvaluatedJavascript == "window.ping()" }
    }

    @Test
    fun `start with a stored user starts services NotificationManager for it`() {
        val user = newUser()
        storeUser(user)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-$user")
        launchApp()

        waitUntil { backend.deviceTokens[user] == setOf("device-$user") }
        assertEquals(WorkInfo.State.ENQUEUED, workState("notification_sync_$user"))
    }
}
