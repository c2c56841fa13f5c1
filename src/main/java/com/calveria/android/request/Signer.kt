/*
 * Produces the signature that binds a request's time stamp to the site id under the secret key.
 */
package com.calveria.android.request

import com.calveria.android.config.SecurityHelper
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object Signer {

    /**
     * The Shield-Signature header: hex HMAC-SHA256, keyed by the secret key, of the seconds stamp
     * and the site id joined by ":".
     */
    fun sign(stamp: Long, siteId: String, secretKey: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // For stamp 12345 and site id site-test the signed text is 12345:site-test, and the result
        // is always 64 hex digits.
        return SecurityHelper.bytesToHex(mac.doFinal("$stamp:$siteId".toByteArray(Charsets.UTF_8)))
    }
}
