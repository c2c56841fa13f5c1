/*
 * Turns an ApiRequest into one blocking HttpURLConnection exchange on the IO dispatcher. It opens
 * a new connection for every send and always disconnects it, then maps the outcome to null or a
 * ShieldException while calling the request's callbacks.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends each request to the backend at baseUrl, off the calling thread.
 */
internal class RequestSender(private val baseUrl: String) {

    /**
     * A 2xx answer goes to onResponse; any other answer, or a failure to get one, goes to onError
     * and is returned too. Null means the request got a 2xx answer.
     */
    suspend fun send(request: ApiRequest): ShieldException? = withContext(Dispatchers.IO) {
        val error = try {
            val connection = URL(baseUrl.trimEnd('/') + request.getPath()).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = request.getMethod().name
                // These headers go first, so a Session-Id or Device-Id from buildHeaders is
                // overwritten below when the matching id is non-empty.
                for ((name, value) in request.buildHeaders()) {
                    connection.setRequestProperty(name, value)
                }
                if (request.getSessionId().isNotEmpty()) {
                    connection.setRequestProperty("Session-Id", request.getSessionId())
                }
                if (request.getDeviceId().isNotEmpty()) {
                    connection.setRequestProperty("Device-Id", request.getDeviceId())
                }
                val contentType = request.getContentType()
                if (contentType == ContentType.JSON) {
                    connection.setRequestProperty("Content-Type", contentType.mimeType)
                    connection.doOutput = true
                    // Gson writes a null payload as the text null, so a JSON request always
                    // carries a body.
                    connection.outputStream.use { it.write(Gson().toJson(request.getPayload()).toByteArray(Charsets.UTF_8)) }
                }
                // responseCode sends the request and waits for the status; an IOException here
                // lands in the outer catch as UNEXPECTED.
                val status = connection.responseCode
                val success = status in 200..299
                // errorStream can be null, for example when no body came back, and body then stays
                // null.
                val body = (if (success) connection.inputStream else connection.errorStream)
                        ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                if (success) {
                    // onResponse runs inside the try, so if it throws, the exception becomes an
                    // UNEXPECTED error that onError receives as well.
                    request.onResponse(body)
                    null
                } else {
                    // Status 401 with reason Unauthorized gives "HTTP 401 Unauthorized"; with no
                    // reason, trim leaves "HTTP 401".
                    ShieldException(ShieldException.Kind.HTTP, "HTTP $status ${connection.responseMessage ?: ""}".trim(), body)
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            ShieldException.unexpectedError(e)
        }
        if (error != null) {
            // Both callbacks run on an IO dispatcher thread, not on the caller's thread.
            request.onError(error)
        }
        error
    }
}
