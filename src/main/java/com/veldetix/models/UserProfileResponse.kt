/*
 * Profile reply: a status string plus optional message and user.
 */
package com.veldetix.models

data class UserProfileResponse(
    val status: String,
    val message: String? = null,
    val user: UserProfile? = null
)
