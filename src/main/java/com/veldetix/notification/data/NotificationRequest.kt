package com.veldetix.notification.data

import com.google.gson.annotations.SerializedName

data class NotificationRequest(
    @SerializedName("user_id") val userId: Long,
    @SerializedName("limit") val limit: Int,
    @SerializedName("offset") val offset: Int
)
