package com.veldetix.notification.data

/**
 * The notification screens and the local notifications use the same item as the network layer.
 */
typealias NotificationItem = com.veldetix.models.NotificationItem

/**
 * The type in words, e.g. "match_update" gives "Match Update".
 */
fun NotificationItem.getFormattedType(): String =
    type.split('_').joinToString(" ") { word -> word.replaceFirstChar { it.uppercase() } }
