/*
 * Hashes and checks PINs with PBKDF2. hashPin draws a fresh 16-byte random salt, derives a 256-bit
 * key and returns the key and salt Base64-encoded, together with the iteration count and algorithm
 * name. verifyPin decodes the stored salt and hash, re-derives with the same iteration count and
 * compares the two byte arrays. Both paths share deriveKey, so stored records verify only with the
 * iteration count used to create them.
 */
package com.obbetra.hisnkids.kids.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class Pbkdf2PinSecurityManager : PinSecurityManager {

    private val secureRandom = SecureRandom()

    override fun hashPin(pin: String, iterations: Int): PinHashResult {
        val salt = ByteArray(SALT_LENGTH_BYTES).also { secureRandom.nextBytes(it) }
        val hash = deriveKey(pin, salt, iterations)
        return PinHashResult(
            hashBase64 = Base64.getEncoder().encodeToString(hash),
            saltBase64 = Base64.getEncoder().encodeToString(salt),
            iterations = iterations,
            algorithm = ALGORITHM
        )
    }

    override fun verifyPin(
        pin: String,
        storedHashBase64: String,
        saltBase64: String,
        iterations: Int
    ): Boolean {
        return try {
            val salt = Base64.getDecoder().decode(saltBase64)
            val expectedHash = Base64.getDecoder().decode(storedHashBase64)
            val actualHash = deriveKey(pin, salt, iterations)
            // MessageDigest.isEqual does not stop at the first differing byte, and arrays of
            // different lengths compare unequal.
            MessageDigest.isEqual(actualHash, expectedHash)
        } catch (exception: Exception) {
            // Malformed Base64 or an invalid iteration count, such as zero, makes the check return
            // false instead of throwing.
            false
        }
    }

    private fun deriveKey(pin: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, KEY_LENGTH_BITS)
        val factory = SecretKeyFactory.getInstance(ALGORITHM)
        return factory.generateSecret(spec).encoded
    }

    companion object {
        const val ALGORITHM = "PBKDF2WithHmacSHA256"
        const val SALT_LENGTH_BYTES = 16
        const val KEY_LENGTH_BITS = 256
    }
}
