/*
 * Holds a user's identity and contact fields, each bound by Gson to the same-named JSON key;
 * number is a String.
 */
package com.veldetix.models

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("id") val id: Long,
    @SerializedName("name") val name: String,
    @SerializedName("email") val email: String,
    @SerializedName("number") val number: String
)
