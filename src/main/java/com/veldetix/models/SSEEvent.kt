/*
 * Holds an event name and its data text; timestamp defaults to creation time in epoch
 * milliseconds.
 */
package com.veldetix.models

data class SSEEvent(
    val event: String,
    val data: String,
    val timestamp: Long = System.currentTimeMillis()
)
