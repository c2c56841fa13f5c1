/*
 * Gives the device's 256-bit EC public key; by lazy's default synchronized mode builds the pair
 * once per instance even when threads race, and a new instance builds a new pair.
 */
package com.calveria.android.internal

import java.security.KeyPair
import java.security.KeyPairGenerator

/**
 * Holds this device's key pair, generated once, on first use.
 */
class CryptoUtils {

    private val keyPair: KeyPair by lazy {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(256)
        generator.generateKeyPair()
    }

    /**
     * The public key, X.509-encoded.
     */
    fun getPublicKey(): ByteArray {
        return keyPair.public.encoded
    }
}
