/*
 * A verification result in which user_id and user default to null.
 */
package com.veldetix.models

data class CredentialVerificationResponse(
    val status: String,
    val message: String,
    val user_id: Long? = null,
    val user: UserProfile? = null
)
