/*
 * Describes a signed JSON POST to the check endpoint for one site. The transport reads path,
 * method, headers and payload from these overrides, then reports back through onResponse or
 * onError. Session and device ids start as empty strings, and passing null to a setter puts that
 * empty value back. Each header build stamps the current time in seconds and a signature computed
 * from that stamp, the site id and the secret key.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException
import com.calveria.android.config.Logger

internal class CheckRequest(
        private val siteId: String,
        private val secretKey: String) : ApiRequest() {

    private val headers = HashMap<String, String>()
    private var sessionId: String = ""
    private var deviceId: String = ""
    private var extras: MutableMap<String, Any>? = null


    override fun getSessionId(): String {
        return sessionId
    }

    fun setSessionId(sessionId: String?) {
        if (sessionId != null) {
            this.sessionId = sessionId
        } else {
            this.sessionId = ""
        }
    }

    /**
     * The same map is refilled on every call and returned by reference, so a caller holding an
     * earlier result sees the new values. For example, 1712345 ms gives a stamp of 1712.
     */
    override fun buildHeaders(): HashMap<String, String> {
        val stamp = System.currentTimeMillis() / 1000
        headers["Timestamp"] = stamp.toString()
        headers["Site-Id"] = siteId
        headers["Shield-Signature"] = Signer.sign(stamp, siteId, secretKey)
        return headers
    }

    override fun getSiteId(): String {
        return siteId
    }

    fun setDeviceId(deviceId: String?) {
        if (deviceId != null) {
            this.deviceId = deviceId
        } else {
            this.deviceId = ""
        }
    }

    override fun getDeviceId(): String {
        return deviceId
    }

    override fun getPath(): String {
        return "/shield-api/v1/check"
    }

    override fun getMethod(): HttpMethod {
        return HttpMethod.POST
    }

    override fun getPayload(): Map<String, Any> {
        // When nothing is stored, each call returns a new empty LinkedHashMap.
        return extras ?: LinkedHashMap<String, Any>()
    }

    override fun getContentType(): ContentType {
        return ContentType.JSON
    }

    override fun onResponse(response: String?) {

    }

    override fun onError(throwable: ShieldException?) {
        try {
            // HTTP failures also log the response body, while any other kind or a null throwable
            // logs only the message. Errors raised while logging are swallowed, so this callback
            // never throws.
            if (throwable != null && throwable.kind == ShieldException.Kind.HTTP) {
                Logger.getInstance().log(throwable, "%s - %s", throwable.message, throwable.body)
            } else {
                Logger.getInstance().log(throwable, throwable?.message)
            }
        } catch (e: Exception) {
            //pass
        }
    }
}
