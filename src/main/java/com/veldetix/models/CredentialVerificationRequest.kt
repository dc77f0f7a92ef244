/*
 * Carries a phone number and password for credential verification.
 */
package com.veldetix.models

data class CredentialVerificationRequest(
    val phone: String,
    val password: String
)
