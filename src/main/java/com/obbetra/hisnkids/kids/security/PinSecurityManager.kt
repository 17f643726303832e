/*
 * Declares PIN hashing and verification with 100,000 iterations by default, and exposes one lazily
 * created shared PBKDF2 implementation whose getter is named defaultInstance for Java callers;
 * getDefault returns that same instance.
 */
package com.obbetra.hisnkids.kids.security

interface PinSecurityManager {

    fun hashPin(
        pin: String,
        iterations: Int = DEFAULT_ITERATIONS
    ): PinHashResult

    fun verifyPin(
        pin: String,
        storedHashBase64: String,
        saltBase64: String,
        iterations: Int = DEFAULT_ITERATIONS
    ): Boolean

    companion object {
        const val DEFAULT_ITERATIONS: Int = 100_000

        @get:JvmName("defaultInstance")
        val default: PinSecurityManager by lazy {
            Pbkdf2PinSecurityManager()
        }

        fun getDefault(): PinSecurityManager = default
    }
}
