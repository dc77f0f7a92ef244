/*
 * A generic reply with a status, a message and an untyped data payload that defaults to null.
 */
package com.veldetix.models

data class ApiResponse(
    val status: String,
    val message: String,
    val data: Any? = null
)
