package com.veldetix.notification.data

import com.google.gson.annotations.SerializedName

data class MarkAsReadRequest(
    @SerializedName("user_id") val userId: Long,
    @SerializedName("notification_id") val notificationId: Long
)
