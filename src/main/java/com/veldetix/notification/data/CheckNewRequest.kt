package com.veldetix.notification.data

import com.google.gson.annotations.SerializedName

/**
 * lastCheckTime is in milliseconds; 0 asks for every notification.
 */
data class CheckNewRequest(
    @SerializedName("user_id") val userId: Long,
    @SerializedName("last_check") val lastCheckTime: Long
)
