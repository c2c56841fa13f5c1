/*
 * RequestSender sends each constant's name as the HTTP method, so the names must be HTTP verbs.
 */
package com.calveria.android.request

internal enum class HttpMethod { GET, POST }
