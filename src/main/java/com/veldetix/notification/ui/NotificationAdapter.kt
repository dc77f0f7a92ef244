package com.veldetix.notification.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.veldetix.R
import com.veldetix.adapters.NotificationAdapter.NotificationViewHolder
import com.veldetix.adapters.NotificationDiffCallback
import com.veldetix.notification.data.NotificationItem
import com.veldetix.notification.data.getFormattedType

/**
 * Binds item_notification as adapters.NotificationAdapter does, with the type in words and one
 * click action.
 */
class NotificationAdapter(
    private val onItemClick: (NotificationItem) -> Unit
) : ListAdapter<NotificationItem, NotificationViewHolder>(NotificationDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notification = getItem(position)
        with(holder) {
            titleText.text = notification.title
            bodyText.text = notification.body
            typeText.text = notification.getFormattedType()
            timeText.text = com.veldetix.adapters.NotificationAdapter.formatTime(notification.createdAt)
            unreadIndicator.visibility = if (notification.isRead) View.GONE else View.VISIBLE
            cardView.setCardBackgroundColor(
                itemView.context.getColor(
                    if (notification.isRead) android.R.color.white else R.color.notification_unread_background
                )
            )
            imageView?.visibility = if (notification.imageUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
            cardView.setOnClickListener { onItemClick(notification) }
        }
    }
}
