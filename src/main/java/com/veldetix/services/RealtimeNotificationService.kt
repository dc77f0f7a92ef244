/*
 * Keeps a server-sent-events stream open over OkHttp, splits its lines into event type and data
 * pairs, and publishes what it learns through flows for the UI. startRealtimeConnection enqueues
 * the request, and the callback reads the body line by line on an OkHttp thread, handing each
 * finished event to processSSEEvent. That method updates state, emits notification items and posts
 * system notifications. Read or HTTP failures go to scheduleReconnection, which calls
 * startRealtimeConnection again after a fixed delay until the attempt cap is reached. isConnected,
 * reconnectAttempts, currentCall and the state flow are shared by callers, callback threads and
 * the retry coroutine.
 */
package com.veldetix.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.veldetix.R
import com.veldetix.activities.NotificationActivity
import com.veldetix.models.NotificationItem
import com.veldetix.network.ApiClient
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/**
 * The context is used only to reach the notification manager and to build the intent and pending
 * intent for system notifications.
 */
class RealtimeNotificationService(private val context: Context) {

    companion object {
        private const val TAG = "RealtimeService"
        /**
         * Every retry waits this same delay with no backoff, so five retries add up to at least 15
         * seconds of waiting.
         */
        private const val RECONNECT_DELAY_MS = 3000L // 3 seconds
        /**
         * Attempts are counted since the last 2xx response or disconnect(); the sixth call to
         * scheduleReconnection sets ERROR and schedules nothing.
         */
        private const val MAX_RECONNECT_ATTEMPTS = 5
    }

    /**
     * RECONNECTING is what scheduleReconnection sets and its delayed coroutine checks; ERROR marks
     * a failed attempt, the end of retrying, or a server "error" event that leaves the stream
     * open.
     */
    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        ERROR
    }

    private val gson = Gson()
    /**
     * Replaced on each start, and cancelled and cleared by disconnect().
     */
    private var currentCall: Call? = null
    /**
     * Written on OkHttp callback threads and read by callers of isConnected().
     */
    @Volatile
    private var isConnected = false
    /**
     * Reset to 0 on a 2xx response and in disconnect().
     */
    private var reconnectAttempts = 0

    // State flows for UI updates
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // The buffer lets tryEmit deliver to collectors instead of dropping the item.
    private val _notifications = MutableSharedFlow<NotificationItem>(extraBufferCapacity = 64)
    /**
     * With no replay, an item emitted while nobody collects is not kept for later collectors.
     */
    val notifications: SharedFlow<NotificationItem> = _notifications.asSharedFlow()

    /**
     * Changed only by "unread_count" events and not reset on disconnect.
     */
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()


    /**
     * Opens the stream unless one is open or still being opened; synchronized, so two callers on
     * different threads can't both pass that check.
     * lastNotificationId is sent as a query parameter, and reconnection reuses the value passed
     * here.
     */
    @Synchronized
    fun startRealtimeConnection(userId: Long, lastNotificationId: Long = 0) {
        // isConnected stays false until a 2xx response arrives, so the CONNECTING check covers a
        // request still in flight; RECONNECTING passes this guard, which lets the delayed retry
        // proceed.
        if (isConnected || _connectionState.value == ConnectionState.CONNECTING) {
            Log.d(TAG, "Already connected to SSE")
            return
        }

        _connectionState.value = ConnectionState.CONNECTING

        // For userId 42 and lastNotificationId 0, "?user_id=42&last_notification_id=0" is appended
        // to whatever getSSEUrl(42) returns.
        val sseUrl = ApiClient.getSSEUrl(userId) + "?user_id=$userId&last_notification_id=$lastNotificationId"

        val request = Request.Builder()
            .url(sseUrl)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()

        // enqueue runs the callback on an OkHttp thread, which then stays blocked in the read loop
        // for as long as the stream lives.
        currentCall = ApiClient.sseClient.newCall(request)
        currentCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A call cancelled through disconnect() fails too; that is no error to retry.
                if (call.isCanceled()) return
                Log.e(TAG, "SSE connection failed", e)
                _connectionState.value = ConnectionState.ERROR
                isConnected = false
                scheduleReconnection(userId, lastNotificationId)
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status is treated like a network failure; the body is closed before
                // retrying so the connection is released.
                if (!response.isSuccessful) {
                    Log.e(TAG, "SSE connection failed: ${response.code}")
                    response.close()
                    _connectionState.value = ConnectionState.ERROR
                    isConnected = false
                    scheduleReconnection(userId, lastNotificationId)
                    return
                }

                Log.d(TAG, "SSE connection established")
                // Only a 2xx status clears the attempt counter, so a server that keeps failing
                // eventually exhausts the retries.
                _connectionState.value = ConnectionState.CONNECTED
                isConnected = true
                reconnectAttempts = 0

                // Read SSE stream
                try {
                    val reader = BufferedReader(InputStreamReader(response.body!!.byteStream()))
                    var line: String?
                    var eventType = ""
                    var eventData = ""

                    // Cancellation is checked only between lines; a readLine blocked at the moment
                    // of cancel ends in the IOException branch below.
                    while (reader.readLine().also { line = it } != null && !call.isCanceled()) {
                        when {
                            line!!.startsWith("event:") -> {
                                // "event: notification" gives " notification" after substring(6),
                                // and trim leaves "notification".
                                eventType = line!!.substring(6).trim()
                            }
                            line!!.startsWith("data:") -> {
                                // Each data line replaces the previous one, so only the last data
                                // line of an event is kept.
                                eventData = line!!.substring(5).trim()
                            }
                            // A blank line ends an event; lines matching none of these prefixes,
                            // such as "id:" or ":" comments, are ignored.
                            line!!.isEmpty() -> {
                                // End of event, process it
                                if (eventType.isNotEmpty() && eventData.isNotEmpty()) {
                                    processSSEEvent(eventType, eventData, userId)
                                }
                                eventType = ""
                                eventData = ""
                            }
                        }
                    }
                    // The server ended the stream without a close event: it is lost, so reconnect.
                    if (!call.isCanceled()) {
                        // The state remains CONNECTED until scheduleReconnection sets
                        // RECONNECTING, or ERROR once the cap is reached.
                        isConnected = false
                        scheduleReconnection(userId, lastNotificationId)
                    }
                } catch (e: IOException) {
                    // disconnect() cancelling the call surfaces here as an IOException, and this
                    // check keeps that from triggering a retry.
                    if (!call.isCanceled()) {
                        Log.e(TAG, "Error reading SSE stream", e)
                        _connectionState.value = ConnectionState.ERROR
                        isConnected = false
                        scheduleReconnection(userId, lastNotificationId)
                    }
                } finally {
                    // The body is closed on every exit path, whether normal, failing or cancelled.
                    response.close()
                }
            }
        })
    }

    /**
     * Runs on the reading thread for each complete event; the catch keeps a malformed payload from
     * ending the read loop.
     */
    private fun processSSEEvent(eventType: String, eventData: String, userId: Long) {
        try {
            Log.d(TAG, "Received SSE event: $eventType, data: $eventData")

            when (eventType) {
                "connected" -> {
                    Log.d(TAG, "SSE connection confirmed")
                    _connectionState.value = ConnectionState.CONNECTED
                }

                "notification" -> {
                    val notification = gson.fromJson(eventData, NotificationItem::class.java)
                    // The item reaches the flow whether or not it is read; only the system
                    // notification below depends on isRead.
                    _notifications.tryEmit(notification)
                    Log.d(TAG, "New notification received: ${notification.title}")
                    
                    // Only display system notification for new (unread) notifications
                    if (!notification.isRead) {
                        showSystemNotification(notification, userId)
                        Log.d(TAG, "System notification displayed for: ${notification.title}")
                    } else {
                        Log.d(TAG, "Skipping system notification for already read: ${notification.title}")
                    }
                }

                "unread_count" -> {
                    // Gson reads untyped JSON numbers as Double, hence the cast: {"count": 7}
                    // gives 7.0 and then 7, while a missing or non-numeric count gives 0.
                    val countData = gson.fromJson(eventData, Map::class.java)
                    val count = (countData["count"] as? Double)?.toInt() ?: 0
                    _unreadCount.value = count
                    Log.d(TAG, "Unread count updated: $count")
                }

                "heartbeat" -> {
                    Log.v(TAG, "Heartbeat received")
                }

                "close" -> {
                    Log.d(TAG, "SSE connection closed by server: $eventData")
                    // Cancelling the call makes the read loop exit on its isCanceled check without
                    // scheduling a retry.
                    disconnect()
                }

                "error" -> {
                    Log.e(TAG, "SSE error received: $eventData")
                    // The stream keeps being read; a later "connected" event or a reconnection
                    // moves the state on.
                    _connectionState.value = ConnectionState.ERROR
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error processing SSE event", e)
        }
    }


    /**
     * The counter is checked before it is incremented, so values 0 to 4 schedule a retry and 5
     * stops. Each retry runs in a fresh scope that disconnect() does not cancel, so only the state
     * check below stops it.
     */
    private fun scheduleReconnection(userId: Long, lastNotificationId: Long) {
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "Max reconnection attempts reached")
            _connectionState.value = ConnectionState.ERROR
            return
        }

        reconnectAttempts++
        _connectionState.value = ConnectionState.RECONNECTING

        CoroutineScope(Dispatchers.IO).launch {
            delay(RECONNECT_DELAY_MS)

            // Skips the attempt if another call started or disconnect() ran during the delay.
            if (_connectionState.value == ConnectionState.RECONNECTING) {
                Log.d(TAG, "Attempting to reconnect (attempt $reconnectAttempts)")
                // The call passes the start guard because the state is RECONNECTING and
                // isConnected is false.
                startRealtimeConnection(userId, lastNotificationId)
            }
        }
    }

    @Synchronized
    fun disconnect() {
        Log.d(TAG, "Disconnecting SSE connection")
        currentCall?.cancel()
        currentCall = null
        isConnected = false
        reconnectAttempts = 0
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    /**
     * Reflects a 2xx response on the current call, not the state flow.
     */
    fun isConnected(): Boolean = isConnected

    fun currentConnectionState(): ConnectionState = _connectionState.value

    private fun showSystemNotification(notification: NotificationItem, userId: Long) {
        try {
            // Any failure here, including posting the notification, is only logged by the catch at
            // the end.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Create notification channel if it doesn't exist yet
            val channelId = "veldetix_realtime_notifications"
            // The settings below apply only when the channel is first created; an existing channel
            // is left as it is.
            val channel = notificationManager.getNotificationChannel(channelId)

            if (channel == null) {
                val newChannel = NotificationChannel(
                    channelId,
                    "Real-time Notifications",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Real-time notifications from VeldeTix"
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(true)
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                }
                notificationManager.createNotificationChannel(newChannel)
            }

            // Create intent to open NotificationActivity for the stream's user
            val intent = NotificationActivity.newIntent(context, userId).apply {
                // NEW_TASK lets the activity be started from a non-activity context; CLEAR_TOP
                // brings an existing instance forward instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("notification_id", notification.id)
            }

            // Separate notifications get distinct request codes from their ids, and
            // FLAG_UPDATE_CURRENT refreshes the extras when a code is reused.
            val pendingIntent = PendingIntent.getActivity(
                context,
                notification.id.toInt(), // Use unique request code for each notification
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Build the notification
            val systemNotification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification) // Use app's notification icon
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL) // Sound, vibration, lights
                .setContentIntent(pendingIntent)
                .setAutoCancel(true) // Remove notification when tapped
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()

            // Display the notification with unique ID
            val notificationId = notification.id.toInt().takeIf { it != 0 } ?: System.currentTimeMillis().toInt()
            // The id comes from the notification, or from the current time when it is 0; posting
            // with an id already shown replaces that notification.
            notificationManager.notify(notificationId, systemNotification)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to show system notification", e)
        }
    }
}
