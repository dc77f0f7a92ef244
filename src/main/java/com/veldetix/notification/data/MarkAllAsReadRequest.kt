package com.veldetix.notification.data

import com.google.gson.annotations.SerializedName

data class MarkAllAsReadRequest(
    @SerializedName("user_id") val userId: Long
)
