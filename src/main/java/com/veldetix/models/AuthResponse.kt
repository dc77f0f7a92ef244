/*
 * An authentication reply mapped by Gson through explicit JSON names, whose Kotlin defaults are
 * false for authenticated and null for user and message.
 */
package com.veldetix.models

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("status") val status: String,
    @SerializedName("authenticated") val authenticated: Boolean = false,
    @SerializedName("user") val user: UserInfo? = null,
    @SerializedName("message") val message: String? = null
)
