/*
 * Binds NotificationItem values into card rows for a RecyclerView, with ListAdapter diffing each
 * submitted list through NotificationDiffCallback. Each bind fills the text views and sets the
 * unread dot and background from isRead. Tapping a card calls onItemClick first, then calls
 * onMarkAsRead only if the item was unread when it was bound. formatTime and getUnreadCount use
 * data only, not views.
 */
package com.veldetix.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.veldetix.R
import com.veldetix.models.NotificationItem
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

class NotificationAdapter(
    private val onItemClick: (NotificationItem) -> Unit,
    private val onMarkAsRead: (NotificationItem) -> Unit
) : ListAdapter<NotificationItem, NotificationAdapter.NotificationViewHolder>(NotificationDiffCallback()) {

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
            typeText.text = notification.type.uppercase()
            // formatTime never throws, so a createdAt value it cannot parse shows the text Unknown
            // instead.
            timeText.text = formatTime(notification.createdAt)
            
            // Show/hide unread indicator
            unreadIndicator.visibility = if (notification.isRead) View.GONE else View.VISIBLE
            
            // Update card background based on read status
            cardView.setCardBackgroundColor(
                if (notification.isRead) {
                    // Read rows are set back to white explicitly because a recycled holder would
                    // otherwise keep the colour of an unread row.
                    itemView.context.getColor(android.R.color.white)
                } else {
                    itemView.context.getColor(R.color.notification_unread_background)
                }
            )
            
            // Handle image if available
            imageView?.let { iv ->
                if (!notification.imageUrl.isNullOrEmpty()) {
                    // Only the visibility changes here and no image is loaded from imageUrl; a
                    // layout without ivImage skips this whole block.
                    iv.visibility = View.VISIBLE
                } else {
                    iv.visibility = View.GONE
                }
            }
            
            // Click listener
            cardView.setOnClickListener {
                // The listener captures the item as bound now, so a click reports that snapshot,
                // and the isRead check below reads the same snapshot even if the list has changed
                // since.
                onItemClick(notification)
                if (!notification.isRead) {
                    onMarkAsRead(notification)
                }
            }
        }
    }

    companion object {
        fun formatTime(dateString: String): String {
            return try {
                // The input is a UTC instant with a trailing Z, such as 2023-11-14T22:13:20.000000Z,
                // its fraction read as a fraction of a second; any other shape throws and shows "Unknown".
                val outputFormat = SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault())
                val date = Date.from(Instant.parse(dateString))
                outputFormat.format(date)
            } catch (e: Exception) {
                "Unknown"
            }
        }
    }
    
    fun getUnreadCount(): Int {
        // Counts only the list last committed to this adapter, not any pending update.
        return currentList.count { !it.isRead }
    }

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.cardNotification)
        val titleText: TextView = itemView.findViewById(R.id.tvTitle)
        val bodyText: TextView = itemView.findViewById(R.id.tvBody)
        val timeText: TextView = itemView.findViewById(R.id.tvTime)
        val typeText: TextView = itemView.findViewById(R.id.tvType)
        val unreadIndicator: View = itemView.findViewById(R.id.unreadIndicator)
        /**
         * This is nullable because findViewById returns null when the inflated layout lacks
         * ivImage, while the other fields expect their views to exist.
         */
        val imageView: ImageView? = itemView.findViewById(R.id.ivImage)
    }
}
