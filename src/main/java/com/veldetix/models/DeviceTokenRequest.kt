/*
 * Sent under snake_case JSON keys, it pairs a user id with a device token; deviceType defaults to
 * android, and deviceId and appVersion default to null.
 */
package com.veldetix.models

import com.google.gson.annotations.SerializedName

data class DeviceTokenRequest(
    @SerializedName("user_id") val userId: Long,
    @SerializedName("device_token") val deviceToken: String,
    @SerializedName("device_type") val deviceType: String = "android",
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("app_version") val appVersion: String? = null
)
