/*
 * Wraps the reply of a notification fetch: a status string, up to three nullable NotificationItem
 * lists under different keys, unread counters, new-item flags, a server time and an optional
 * message.
 */
package com.veldetix.models

import com.google.gson.annotations.SerializedName

/**
 * Nothing here chooses among data, notifications and newNotifications, or between the paired
 * counts and flags, so a caller must null-check each list itself.
 */
data class NotificationResponse(
    @SerializedName("status") val status: String,

    @SerializedName("data") val data: List<NotificationItem>? = null,

    // Alternative notification lists
    @SerializedName("notifications") val notifications: List<NotificationItem>? = null,
    @SerializedName("new_notifications") val newNotifications: List<NotificationItem>? = null,

    // unread counts
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("total_unread_count") val totalUnreadCount: Int = 0,

    // other optional fields
    @SerializedName("has_new") val hasNew: Boolean = false,
    @SerializedName("has_new_notifications") val hasNewNotifications: Boolean = false,
    @SerializedName("server_time") val serverTime: Long = 0L,

    @SerializedName("message") val message: String? = null
)
