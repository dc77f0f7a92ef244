/*
 * A stand-in for the VeldeTix backend, which can't be had here: a small in-memory server on the
 * JDK's own HTTP server that answers every call the app makes (notifications, realtime poll and
 * stream, device tokens, session and sign-in). Its own side adds users and notifications, as the
 * real server's back office would. It listens on 127.0.0.1 only.
 */
package com.veldetix.stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class BackendStub(port: Int = 0, private val heartbeatMs: Long = 15_000) {

    class User(val id: Long, var name: String, var email: String, val phone: String, var password: String)

    class Notification(
        val id: Long, val userId: Long, val title: String, val body: String, val type: String,
        val imageUrl: String?, val createdAt: Long, var isRead: Boolean = false, var readAt: Long? = null
    )

    /** An open event stream; its queue holds events ready to send, each as "event: …\ndata: …". */
    private class Stream(val userId: Long, val queue: LinkedBlockingQueue<String> = LinkedBlockingQueue())

    private val END = "end of stream"
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val users = mutableListOf<User>()
    private val notifications = mutableListOf<Notification>()
    private val sessions = mutableMapOf<String, Long>()
    private val streams = CopyOnWriteArrayList<Stream>()
    @Volatile private var running = true

    /** Device tokens by user, as registered and unregistered through the API. */
    val deviceTokens = mutableMapOf<Long, MutableSet<String>>()

    /** How far the server's clock is off the device's, in ms. */
    @Volatile var clockOffsetMs = 0L

    /** Every path called, in order. */
    val calls = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                calls.add(exchange.requestURI.path)
                route(exchange)
            } catch (e: Exception) {
                runCatching { reply(exchange, 500, mapOf("status" to "error", "message" to e.toString())) }
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): BackendStub = apply { server.start() }

    fun stop() {
        running = false
        server.stop(0)
    }

    fun addUser(id: Long, name: String, email: String, phone: String, password: String): User =
        synchronized(this) { User(id, name, email, phone, password).also { users.add(it) } }

    /** Adds a notification for a user and pushes it at once to that user's open streams. */
    fun addNotification(
        userId: Long, title: String, body: String, type: String = "general", isRead: Boolean = false,
        imageUrl: String? = null, createdAt: Long = now()
    ): Notification {
        val item = synchronized(this) {
            Notification((notifications.maxOfOrNull { it.id } ?: 0L) + 1, userId, title, body, type, imageUrl,
                createdAt, isRead, if (isRead) createdAt else null).also { notifications.add(it) }
        }
        streams.filter { it.userId == userId }.forEach { it.queue.addAll(notificationEvents(item)) }
        return item
    }

    /** Sends an event, such as the back office's close or error, to the user's open streams (null: every user's). */
    fun sendEvent(userId: Long?, event: String, data: String) =
        streams.filter { userId == null || it.userId == userId }.forEach { it.queue.add("event: $event\ndata: $data") }

    /** Ends the user's open streams the way a server's request time limit does, without a close event. */
    fun endStreams(userId: Long) = streams.filter { it.userId == userId }.forEach { it.queue.add(END) }

    /** Opens a session for the user, as a web login does; the token is the session cookie's value. */
    fun openSession(userId: Long): String =
        synchronized(this) { UUID.randomUUID().toString().also { sessions[it] = userId } }

    fun notificationsOf(userId: Long): List<Notification> =
        synchronized(this) { notifications.filter { it.userId == userId }.sortedByDescending { it.id } }

    fun user(id: Long): User? = synchronized(this) { users.firstOrNull { it.id == id } }

    /** Reads users and notifications from a JSON file of the form of stubs/seed.json. */
    fun seed(file: File): BackendStub = apply {
        val data: Map<String, List<Map<String, Any?>>> =
            gson.fromJson(file.readText(), object : TypeToken<Map<String, List<Map<String, Any?>>>>() {}.type)
        data["users"].orEmpty().forEach {
            addUser(long(it["id"]), it["name"] as String, it["email"] as String, it["phone"] as String, it["password"] as String)
        }
        data["notifications"].orEmpty().forEach {
            val minutesAgo = long(it["minutes_ago"] ?: 0)
            addNotification(long(it["user_id"]), it["title"] as String, it["body"] as String, it["type"] as String,
                it["is_read"] == true, it["image_url"] as String?, now() - minutesAgo * 60_000)
        }
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        if (exchange.requestMethod == "GET") {
            when {
                path == "/realtime/health" -> reply(exchange, 200, mapOf("status" to "ok", "open_streams" to streams.size,
                    "server_time" to now()))
                path == "/api/user/current" -> currentUser(exchange)
                path.startsWith("/api/realtime/stream/") -> stream(exchange, long(path.substringAfterLast('/')))
                else -> reply(exchange, 404, mapOf("status" to "error", "message" to "Not found"))
            }
            return
        }
        val body: Map<String, Any?> = gson.fromJson(exchange.requestBody.reader().readText(),
            object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()
        val result: Pair<Int, Map<String, Any?>> = synchronized(this) {
            val userId = body["user_id"]?.let(::long)
            when {
                path.startsWith("/auth/") -> auth(path, body)
                userId == null || user(userId) == null -> 404 to mapOf("status" to "error", "message" to "User not found")
                else -> notifications(path, userId, body)
            }
        }
        reply(exchange, result.first, result.second)
    }

    private fun notifications(path: String, userId: Long, body: Map<String, Any?>): Pair<Int, Map<String, Any?>> =
            when (path) {
                "/notifications/get-user-notifications" -> {
                    val all = notificationsOf(userId)
                    val offset = long(body["offset"] ?: 0).toInt()
                    val limit = long(body["limit"] ?: 20).toInt()
                    200 to mapOf("status" to "success", "data" to all.drop(offset).take(limit).map(::json),
                        "unread_count" to all.count { !it.isRead })
                }
                "/notifications/mark-as-read" -> {
                    val item = notificationsOf(userId).firstOrNull { it.id == long(body["notification_id"]) }
                    if (item == null) {
                        404 to mapOf("status" to "error", "message" to "Notification not found")
                    } else {
                        if (!item.isRead) { item.isRead = true; item.readAt = now() }
                        200 to mapOf("status" to "success", "unread_count" to unread(item.userId))
                    }
                }
                "/notifications/mark-all-as-read" -> {
                    notificationsOf(userId).filter { !it.isRead }.forEach { it.isRead = true; it.readAt = now() }
                    200 to mapOf("status" to "success", "unread_count" to 0)
                }
                "/notifications/check-new" -> {
                    val fresh = notificationsOf(userId).filter { it.createdAt > long(body["last_check"] ?: 0) }
                    200 to mapOf("status" to "success", "has_new" to fresh.isNotEmpty(),
                        "new_notifications" to fresh.map(::json), "total_unread_count" to unread(userId), "server_time" to now())
                }
                "/realtime/poll" -> {
                    val fresh = notificationsOf(userId).filter { it.id > long(body["last_notification_id"] ?: 0) }
                    200 to mapOf("status" to "success", "notifications" to fresh.map(::json),
                        "has_new_notifications" to fresh.isNotEmpty(), "server_time" to now(),
                        "unread_count" to unread(userId))
                }
                "/notifications/get-stats" -> {
                    val all = notificationsOf(userId)
                    200 to mapOf("status" to "success", "stats" to mapOf("total_notifications" to all.size,
                        "unread_count" to unread(userId), "read_count" to all.count { it.isRead },
                        "has_device_token" to !deviceTokens[userId].isNullOrEmpty()))
                }
                "/notifications/register-device-token" -> {
                    deviceTokens.getOrPut(userId) { mutableSetOf() }.add(body["device_token"] as String)
                    200 to mapOf("status" to "success", "message" to "Device token registered")
                }
                "/notifications/unregister-device-token" -> {
                    val removed = deviceTokens[userId]?.remove(body["device_token"]) == true
                    if (removed) 200 to mapOf("status" to "success", "message" to "Device token removed")
                    else 404 to mapOf("status" to "error", "message" to "Device token not found")
                }
                else -> 404 to mapOf("status" to "error", "message" to "Not found")
            }

    private fun auth(path: String, body: Map<String, Any?>): Pair<Int, Map<String, Any?>> {
        val byCredentials = users.firstOrNull { it.phone == body["phone"] && it.password == body["password"] }
        val byId = body["user_id"]?.let { user(long(it)) }
        return when (path) {
            "/auth/login" -> if (byCredentials == null) 401 to mapOf("status" to "error", "message" to "Invalid credentials")
                else 200 to mapOf("status" to "success", "message" to "Logged in", "user" to profile(byCredentials),
                    "token" to openSession(byCredentials.id))
            "/auth/verify-credentials" -> if (byCredentials == null) 200 to mapOf("status" to "error", "message" to "Invalid credentials")
                else 200 to mapOf("status" to "success", "message" to "Credentials verified", "user_id" to byCredentials.id,
                    "user" to profile(byCredentials))
            "/auth/get-profile" -> if (byId == null) 404 to mapOf("status" to "error", "message" to "User not found")
                else 200 to mapOf("status" to "success", "user" to profile(byId))
            "/auth/update-profile" -> if (byId == null) 404 to mapOf("status" to "error", "message" to "User not found")
                else {
                    (body["name"] as? String)?.let { byId.name = it }
                    (body["email"] as? String)?.let { byId.email = it }
                    200 to mapOf("status" to "success", "message" to "Profile updated", "data" to profile(byId))
                }
            "/auth/change-password" -> when {
                byId == null -> 404 to mapOf("status" to "error", "message" to "User not found")
                byId.password != body["current_password"] -> 200 to mapOf("status" to "error", "message" to "Current password is wrong")
                else -> {
                    byId.password = body["new_password"] as String
                    200 to mapOf("status" to "success", "message" to "Password changed")
                }
            }
            else -> 404 to mapOf("status" to "error", "message" to "Not found")
        }
    }

    private fun currentUser(exchange: HttpExchange) {
        val token = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }.firstOrNull { it[0] == "session" }?.getOrNull(1)
        val user = synchronized(this) { sessions[token]?.let { user(it) } }
        if (user == null) {
            reply(exchange, 200, mapOf("status" to "success", "authenticated" to false, "message" to "No session"))
        } else {
            reply(exchange, 200, mapOf("status" to "success", "authenticated" to true,
                "user" to mapOf("id" to user.id, "name" to user.name, "email" to user.email, "number" to user.phone)))
        }
    }

    private fun stream(exchange: HttpExchange, userId: Long) {
        val lastId = exchange.requestURI.query.orEmpty().split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == "last_notification_id" }?.getOrNull(1)?.toLongOrNull() ?: 0L
        if (user(userId) == null) return reply(exchange, 404, mapOf("status" to "error", "message" to "User not found"))
        val stream = Stream(userId)
        streams.add(stream)
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody.writer()
        try {
            stream.queue.add("event: connected\ndata: ${gson.toJson(mapOf("user_id" to userId))}")
            // A stream that resumes after a known id gets what came since; from 0, only what is added from now on.
            if (lastId > 0) notificationsOf(userId).filter { it.id > lastId }.sortedBy { it.id }.forEach { stream.queue.addAll(notificationEvents(it)) }
            while (running) {
                val event = stream.queue.poll(heartbeatMs, TimeUnit.MILLISECONDS)
                    ?: "event: heartbeat\ndata: ${gson.toJson(mapOf("time" to now()))}"
                if (event == END) break
                out.write("$event\n\n")
                out.flush()
            }
        } catch (e: IOException) {
            // The client went away.
        } finally {
            streams.remove(stream)
        }
    }

    private fun notificationEvents(item: Notification) = listOf(
        "event: notification\ndata: ${gson.toJson(json(item))}",
        "event: unread_count\ndata: ${gson.toJson(mapOf("count" to synchronized(this) { unread(item.userId) }))}"
    )

    private fun now() = System.currentTimeMillis() + clockOffsetMs

    private fun unread(userId: Long) = notifications.count { it.userId == userId && !it.isRead }

    private fun profile(user: User) = mapOf("id" to user.id, "name" to user.name, "phone" to user.phone,
        "email" to user.email, "balance" to 0.0, "is_verified" to true)

    private fun json(n: Notification) = mapOf("id" to n.id, "title" to n.title, "body" to n.body,
        "image_url" to n.imageUrl, "type" to n.type, "is_read" to n.isRead, "created_at" to time(n.createdAt),
        "read_at" to n.readAt?.let(::time))

    private fun time(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000000Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(ms)

    private fun reply(exchange: HttpExchange, code: Int, body: Map<String, Any?>) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Values arrive as JSON numbers or as strings. */
    private fun long(value: Any?): Long = when (value) {
        is Number -> value.toLong()
        is String -> value.toDouble().toLong()
        else -> throw IllegalArgumentException("not a number: $value")
    }
}
