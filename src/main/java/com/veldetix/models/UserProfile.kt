/*
 * Holds one user's account details, including balance and verification flag.
 */
package com.veldetix.models

data class UserProfile(
    val id: Long,
    val name: String,
    val phone: String,
    val email: String?,
    val balance: Double,
    val is_verified: Boolean
)
