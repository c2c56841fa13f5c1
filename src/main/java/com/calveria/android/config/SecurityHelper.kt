/*
 * Hex-encodes bytes for request signing and for the device key.
 */
package com.calveria.android.config

import com.calveria.android.internal.CryptoUtils
import com.calveria.android.internal.NativeUtils

internal object SecurityHelper {

    /**
     * Lower-case hex, two digits a byte.
     */
    fun bytesToHex(bytes: ByteArray): String {
        // Masking with 0xff keeps each byte in 0..255, so -1 becomes ff instead of ffffffff.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * The device key: the hex of this device's public key, or "" when the native side is
     * unavailable. The first call generates the key pair, which may be slow.
     */
    fun fetchKey(nativeUtils: NativeUtils, cryptoUtils: CryptoUtils): String {
        // Checking first means no key pair is generated where /proc/self/maps can't be read.
        if (!nativeUtils.isAvailable()) {
            return ""
        }
        return bytesToHex(cryptoUtils.getPublicKey())
    }
}
