package com.veldetix.notification.data

import com.google.gson.annotations.SerializedName

/**
 * The notification as the notification screens and the local notifications use it; the JSON keys
 * are those of models.NotificationItem.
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
) {
    /**
     * The type in words, e.g. "match_update" gives "Match Update".
     */
    fun getFormattedType(): String =
        type.split('_').joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
}
