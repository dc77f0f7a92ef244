/*
 * Body for requesting a profile, identifying the user by id.
 */
package com.veldetix.models

data class UserProfileRequest(
    val user_id: Long
)
