/*
 * mimeType goes out verbatim as the Content-Type header, charset included.
 */
package com.calveria.android.request

internal enum class ContentType(val mimeType: String) {
    JSON("application/json; charset=utf-8")
}
