/*
 * A login reply whose user profile and token default to null.
 */
package com.veldetix.models

data class LoginResponse(
    val status: String,
    val message: String,
    val user: UserProfile? = null,
    val token: String? = null
)
