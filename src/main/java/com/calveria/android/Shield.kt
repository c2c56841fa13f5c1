/*
 * Builds one device checker and one request sender, plus one long-lived request object for each
 * backend call, each holding the site id and secret key. check and reportTampered set the ids, and
 * the payload, on their shared request object right before sending, so that object always holds
 * the values of the latest call. The config lives inside configRequest, and the config property
 * reads it from there on every access, so changes the request makes show up without a refetch.
 */
package com.calveria.android

import android.content.Context
import android.util.Log
import com.calveria.android.config.ConfigState
import com.calveria.android.detection.DeviceEnvironmentChecker
import com.calveria.android.internal.CryptoUtils
import com.calveria.android.internal.NativeUtils
import com.calveria.android.request.CheckRequest
import com.calveria.android.request.FpConfigRequest
import com.calveria.android.request.RequestSender
import com.calveria.android.request.TamperedRequest

/**
 * The library's start: the app creates one with its site id, its secret key and the backend's
 * base URL, then calls it from a coroutine. Each call that talks to the backend answers null on
 * success and the failure otherwise.
 */
class Shield(context: Context, siteId: String, secretKey: String, baseUrl: String) {

    private val checker = DeviceEnvironmentChecker(context, NativeUtils(), CryptoUtils())
    private val sender = RequestSender(baseUrl)
    private val configRequest = FpConfigRequest(siteId, secretKey)
    private val checkRequest = CheckRequest(siteId, secretKey)
    private val tamperedRequest = TamperedRequest(siteId, secretKey)

    internal val config: ConfigState
        get() = configRequest.config

    suspend fun collectDeviceReport(): Map<String, Any> {
        return checker.collectDeviceReport()
    }

    /**
     * Within settingCacheMillis of the last fetch, the config is not fetched again.
     */
    suspend fun fetchConfig(): ShieldException? {
        // Worked case: with settingCacheMillis 600000, a call 599999 ms after the last fetch sends
        // nothing, and a call 600000 ms after it sends again.
        if (System.currentTimeMillis() - config.lastFetchTime >= config.settingCacheMillis) {
            sender.send(configRequest)
        }
        // The answer comes from configRequest, not from send, so a skipped fetch gives back
        // whatever configRequest reports as its last error from the previous fetch.
        return configRequest.getLastError()
    }

    suspend fun check(sessionId: String?, deviceId: String?): ShieldException? {
        checkRequest.setSessionId(sessionId)
        checkRequest.setDeviceId(deviceId)
        return sender.send(checkRequest)
    }

    suspend fun reportTampered(sessionId: String?, deviceId: String?, payload: MutableMap<String, Any>): ShieldException? {
        tamperedRequest.setSessionId(sessionId)
        tamperedRequest.setDeviceId(deviceId)
        tamperedRequest.setPayload(payload)
        return sender.send(tamperedRequest)
    }

    companion object {
        const val LOG_LEVEL = Log.DEBUG
    }
}
