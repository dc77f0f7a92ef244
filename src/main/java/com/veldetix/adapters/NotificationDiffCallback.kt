package com.veldetix.adapters

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import com.veldetix.models.NotificationItem

/**
 * Items are the same when their ids match, and unchanged when they are equal.
 */
class NotificationDiffCallback : DiffUtil.ItemCallback<NotificationItem>() {
    override fun areItemsTheSame(oldItem: NotificationItem, newItem: NotificationItem): Boolean = oldItem.id == newItem.id

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: NotificationItem, newItem: NotificationItem): Boolean = oldItem == newItem
}
