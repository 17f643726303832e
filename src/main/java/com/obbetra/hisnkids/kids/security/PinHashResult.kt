/*
 * Carries a Base64 hash and salt with the parameters needed to verify them.
 */
package com.obbetra.hisnkids.kids.security

data class PinHashResult(
    val hashBase64: String,
    val saltBase64: String,
    val iterations: Int,
    val algorithm: String = "PBKDF2WithHmacSHA256"
)
