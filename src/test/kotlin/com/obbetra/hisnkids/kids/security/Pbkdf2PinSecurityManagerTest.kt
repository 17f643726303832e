/*
 * Checks the default PinSecurityManager, which hashes a PIN with a random salt and a given
 * iteration count and verifies a PIN by recomputing the hash. The low counts keep the tests fast;
 * verification needs the same salt, hash and count that hashing produced.
 */
package com.obbetra.hisnkids.kids.security

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Pbkdf2PinSecurityManagerTest {
    private val pins = PinSecurityManager.getDefault()

    @Test
    fun hashedPinVerifiesAndOthersDoNot() {
        val result = pins.hashPin("4821", iterations = 1_000)
        assertTrue(pins.verifyPin("4821", result.hashBase64, result.saltBase64, 1_000))
        assertFalse(pins.verifyPin("4822", result.hashBase64, result.saltBase64, 1_000))
        // The iteration count is part of the hash.
        assertFalse(pins.verifyPin("4821", result.hashBase64, result.saltBase64, 1_001))
    }

    @Test
    fun eachHashHasItsOwnSalt() {
        val first = pins.hashPin("1234", iterations = 1_000)
        // Two hashes of the same PIN differ in salt and therefore in hash.
        val second = pins.hashPin("1234", iterations = 1_000)
        assertNotEquals(first.saltBase64, second.saltBase64)
        assertNotEquals(first.hashBase64, second.hashBase64)
    }

    @Test
    fun malformedStoredValuesAreAWrongPin() {
        // Undecodable Base64 and an iteration count of 0 must both return false rather than throw.
        assertFalse(pins.verifyPin("1234", "not base64!", "also not", 1_000))
        val result = pins.hashPin("1234", iterations = 1_000)
        assertFalse(pins.verifyPin("1234", result.hashBase64, result.saltBase64, 0))
    }
}
