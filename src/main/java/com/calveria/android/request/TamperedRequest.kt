/*
 * Reports a tampered payload with a signed JSON POST. Callers set the session id, device id and
 * payload map, and the transport reads path, method, headers and body from the overrides. Headers
 * hold a timestamp in seconds and a signature over it, the site id and the secret key, refilled
 * into one reused map on each build. The reply body is ignored, and only failures are kept, in
 * lastError.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException
import com.calveria.android.config.Logger

internal class TamperedRequest(
        private val siteId: String,
        private val secretKey: String) : ApiRequest() {

    private var sessionId: String = ""
    private var deviceId: String = ""
    private var payload: MutableMap<String, Any>? = null
    private val headers = HashMap<String, String>()
    /**
     * Readable from outside but written only by onError. It holds null until a failure arrives, or
     * after onError is called with null.
     */
    var lastError: ShieldException? = null
        private set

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
        return "/shield-fp/v1/api/intelligence/action/payload-tampered"
    }

    override fun getMethod(): HttpMethod {
        return HttpMethod.POST
    }

    override fun getContentType(): ContentType {
        return ContentType.JSON
    }

    override fun getPayload(): Map<String, Any> {
        return payload ?: LinkedHashMap<String, Any>()
    }

    /**
     * The map is kept by reference, so later changes by the caller show up in the body that is
     * sent.
     */
    fun setPayload(payload: MutableMap<String, Any>) {
        this.payload = payload
    }


    override fun onResponse(response: String?) {

    }

    override fun onError(throwable: ShieldException?) {
        try {
            // HTTP failures also log the body. Errors while logging are swallowed, and in that
            // case lastError is not updated.
            if (throwable != null && throwable.kind == ShieldException.Kind.HTTP) {
                Logger.getInstance().log(throwable, "%s - %s", throwable.message, throwable.body)
            } else {
                Logger.getInstance().log(throwable, throwable?.message)
            }
            lastError = throwable
        } catch (e: Exception) {
            //pass
        }
    }
}
