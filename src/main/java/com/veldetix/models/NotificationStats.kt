/*
 * Carries notification totals and whether a device token is registered, bound by Gson to
 * snake_case keys.
 */
package com.veldetix.models

import com.google.gson.annotations.SerializedName

/**
 * readCount plus unreadCount is not checked against totalNotifications.
 */
data class NotificationStats(
    @SerializedName("total_notifications") val totalNotifications: Int = 0,
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("read_count") val readCount: Int = 0,
    @SerializedName("has_device_token") val hasDeviceToken: Boolean = false
)
