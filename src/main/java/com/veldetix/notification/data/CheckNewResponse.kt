package com.veldetix.notification.data

import com.google.gson.annotations.SerializedName

data class CheckNewResponse(
    @SerializedName("status") val status: String,
    @SerializedName("has_new") val hasNew: Boolean = false,
    @SerializedName("new_notifications") val newNotifications: List<NotificationItem> = emptyList(),
    @SerializedName("total_unread_count") val totalUnreadCount: Int = 0
)
