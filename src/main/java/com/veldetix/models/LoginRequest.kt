package com.veldetix.models

data class LoginRequest(
    val phone: String,
    val password: String
)
