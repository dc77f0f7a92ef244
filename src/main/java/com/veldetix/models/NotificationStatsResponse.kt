/*
 * Pairs a status string with a nullable NotificationStats and a nullable message, read through
 * Gson.
 */
package com.veldetix.models

import com.google.gson.annotations.SerializedName

data class NotificationStatsResponse(
    @SerializedName("status") val status: String,
    @SerializedName("stats") val stats: NotificationStats? = null,
    @SerializedName("message") val message: String? = null
)
