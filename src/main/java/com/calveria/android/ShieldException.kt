/*
 * Carries a failed request back to the caller; kind separates a backend refusal, whose answer body
 * is kept, from a request that never got an answer or failed while being handled.
 */
package com.calveria.android

/**
 * A failed request: [Kind.HTTP] for a non-2xx answer, with the answer's [body]; [Kind.UNEXPECTED]
 * for anything else that went wrong, with its cause.
 */
class ShieldException(
        val kind: Kind,
        message: String?,
        val body: String? = null,
        cause: Throwable? = null) : Exception(message, cause) {

    enum class Kind { HTTP, UNEXPECTED }

    companion object {
        fun unexpectedError(throwable: Throwable): ShieldException {
            return ShieldException(Kind.UNEXPECTED, throwable.message, null, throwable)
        }
    }
}
