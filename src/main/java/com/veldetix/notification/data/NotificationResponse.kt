package com.veldetix.notification.data

import com.google.gson.annotations.SerializedName

data class NotificationResponse(
    @SerializedName("status") val status: String,
    @SerializedName("data") val data: List<NotificationItem>? = null,
    @SerializedName("unread_count") val unreadCount: Int = 0
)
