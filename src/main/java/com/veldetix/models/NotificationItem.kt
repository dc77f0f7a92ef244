/*
 * Models one notification as parsed from JSON; Gson's SerializedName maps each property to its
 * snake_case key.
 */
package com.veldetix.models

import com.google.gson.annotations.SerializedName

/**
 * imageUrl and readAt are nullable, so an item may lack an image or a read time.
 */
data class NotificationItem(
    @SerializedName("id") val id: Long,
    @SerializedName("title") val title: String,
    @SerializedName("body") val body: String,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("type") val type: String,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("read_at") val readAt: String? = null
)
