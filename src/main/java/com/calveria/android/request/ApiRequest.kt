/*
 * Describes one backend call to RequestSender, which reads these members to build the HTTP request
 * and hands the outcome back through the callbacks.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException

/**
 * A call to the backend, as [RequestSender] sends it: the answer goes back to [onResponse] or
 * [onError].
 */
internal abstract class ApiRequest {

    /**
     * An empty session id leaves the Session-Id header off; the same holds for the device id and
     * Device-Id.
     */
    abstract fun getSessionId(): String

    abstract fun buildHeaders(): HashMap<String, String>

    abstract fun getSiteId(): String

    abstract fun getDeviceId(): String

    abstract fun getPath(): String

    abstract fun getMethod(): HttpMethod

    /**
     * Only JSON makes RequestSender write a body; null sends none.
     */
    abstract fun getContentType(): ContentType?

    abstract fun getPayload(): Map<String, Any>?

    abstract fun onResponse(response: String?)

    /**
     * Gets the same exception that send returns.
     */
    abstract fun onError(throwable: ShieldException?)
}
