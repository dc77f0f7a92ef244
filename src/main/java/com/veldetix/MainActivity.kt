package com.veldetix

import android.annotation.SuppressLint
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.veldetix.network.ApiClient
import com.veldetix.notification.utils.PreferencesManager
import com.veldetix.services.NotificationManager

/**
 * The launcher: the VeldeTix web app in a WebView, with NotificationBridge as its "Android"
 * JavaScript interface.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(NotificationBridge(this), "Android")
        setContentView(webView)
        webView.loadUrl(ApiClient.BASE_URL)

        // getInstance must first run on the main thread, where its lifecycle observer is added.
        val userId = PreferencesManager(this).getUserId()
        if (userId != -1L) {
            val deviceToken = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            NotificationManager.getInstance(this).initialize(userId, deviceToken)
        }
    }

    fun executeJavaScript(script: String) {
        runOnUiThread { webView.evaluateJavascript(script, null) }
    }
}
