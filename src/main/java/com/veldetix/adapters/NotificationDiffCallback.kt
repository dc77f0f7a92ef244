package com.veldetix.adapters

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil

/**
 * Serves both notification item classes: items are the same when their ids match, and unchanged
 * when they are equal.
 */
class NotificationDiffCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean = idOf(oldItem) == idOf(newItem)

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean = oldItem == newItem

    private fun idOf(item: T): Any = when (item) {
        is com.veldetix.models.NotificationItem -> item.id
        is com.veldetix.notification.data.NotificationItem -> item.id
        else -> item
    }
}
