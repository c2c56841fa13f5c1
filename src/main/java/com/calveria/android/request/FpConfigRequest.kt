/*
 * Fetches the site's fingerprint data configuration with a signed GET and writes the JSON reply
 * into the ConfigState held in config. Headers carry a timestamp in seconds and a signature over
 * it, the site id and the secret key. onResponse records the fetch time and clears lastError. If
 * the reply says enabled, it overwrites individual settings and the disabled-module list; if it
 * says disabled, it restores the defaults. Parsing failures and transport failures both end up in
 * lastError, which callers read through getLastError.
 */
package com.calveria.android.request

import com.calveria.android.Shield
import com.calveria.android.ShieldException
import com.calveria.android.config.ConfigState
import com.calveria.android.config.Logger
import com.calveria.android.config.LoggerFactory
import org.json.JSONObject

internal class FpConfigRequest(private val siteId: String, private val secretKey: String) : ApiRequest() {

    /**
     * Public so callers can read the values that onResponse writes; it lives as long as this
     * request object.
     */
    val config = ConfigState()
    private var lastError: ShieldException? = null
    private val headers = HashMap<String, String>()
    private var sessionId: String = ""
    private var deviceId: String = ""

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
     * Refills and returns the same map each time, so every call produces a new stamp and
     * signature.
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

    fun getLastError(): ShieldException? {
        return lastError
    }

    fun setLastError(lastThrowable: ShieldException?) {
        this.lastError = lastThrowable
    }

    override fun getPath(): String {
        return "/shield-fp/v1/mobile/fp-data-configs"
    }

    override fun getMethod(): HttpMethod {
        return HttpMethod.GET
    }

    /**
     * A GET carries no body, so both content type and payload are null.
     */
    override fun getContentType(): ContentType? {
        return null
    }

    override fun getPayload(): Map<String, Any>? {
        return null
    }

    override fun onResponse(response: String?) {
        try {
            LoggerFactory.withLevel(Shield.LOG_LEVEL).log(response)
            //Reset
            config.lastFetchTime = System.currentTimeMillis()
            // The fetch time and the cleared error are set before parsing. A reply that fails to
            // parse still counts as a fetch, and the catch sets lastError again.
            lastError = null

            var responseJson: JSONObject?
            if (response == null) {
                responseJson = null
            } else {
                responseJson = JSONObject(response)
            }
            // A null body, or one without "enabled", leaves every config field unchanged.
            if (responseJson != null && responseJson.has("enabled")) {
                if (responseJson["enabled"] as Boolean) {
                    // Update config wrapper
                    if (responseJson.has("version")) {
                        // The version must arrive as a JSON string of digits, so "7" becomes 7. A
                        // numeric value fails the cast and goes to the catch, and any fields
                        // already assigned keep their new values.
                        config.version = (responseJson["version"] as String).toInt()
                    }
                    if (responseJson.has("settings")) {
                        val settingJson = responseJson["settings"] as JSONObject
                        if (settingJson.has("ENCRYPTED_PAYLOAD")) {
                            config.encrypted = settingJson["ENCRYPTED_PAYLOAD"] as Int == 1
                        } else {
                            // A missing ENCRYPTED_PAYLOAD is recorded as an error, but the
                            // remaining settings are still applied and encrypted keeps its
                            // previous value.
                            lastError = ShieldException.unexpectedError(Throwable("no encrypted config error"))
                        }
                        if (settingJson.has("FP_ANALYTICS")) {
                            config.fpAnalytics = settingJson["FP_ANALYTICS"] as Int == 1
                        }
                        if (settingJson.has("FP_DISABLE_AUTO")) {
                            config.fpDisableAuto = settingJson["FP_DISABLE_AUTO"] as Int == 1
                        }
                        if (settingJson.has("FP_SETTING_CACHE")) {
                            // The setting is given in seconds, so 300 becomes 300000 ms, which
                            // equals the five-minute default.
                            config.settingCacheMillis = (settingJson["FP_SETTING_CACHE"] as Int) * 1000
                        }
                        if (settingJson.has("NT_ENABLED")) {
                            config.ntEnabled = settingJson["NT_ENABLED"] as Int == 1
                        }
                        for (key in settingJson.keys()) {
                            if (key.endsWith("_MODULE")) {
                                // A "_MODULE" key with value 0 is added to disabledModules once,
                                // any other value takes it out. A non-numeric value makes getInt throw.
                                if (settingJson.getInt(key) == 0) {
                                    // += and -= build a new list and reassign it, so a list
                                    // reference read earlier is not altered.
                                    if (key !in config.disabledModules) config.disabledModules += key
                                } else {
                                    config.disabledModules -= key
                                }
                            }
                        }
                    }
                } else {
                    // Reset to default
                    config.encrypted = true
                    // lastFetchTime is not part of this reset, so the timestamp recorded for this
                    // response stays.
                    config.version = -1
                    config.fpAnalytics = false
                    config.fpDisableAuto = false
                    config.settingCacheMillis = 1000 * 60 * 5
                    config.disabledModules = emptyList()
                    config.ntEnabled = false
                }
            }
        } catch (throwable: Throwable) {
            // An exception is thrown if there is a JSON problem
            lastError = ShieldException.unexpectedError(throwable)
            // Catching Throwable also covers ClassCastException from the "as" casts and
            // NumberFormatException from toInt.
            Logger.getInstance().log(throwable)
        }
    }

    override fun onError(throwable: ShieldException?) {
        try {
            if (throwable != null && throwable.kind == ShieldException.Kind.HTTP) {
                Logger.getInstance().log(throwable, "%s - %s", throwable.message, throwable.body)
            } else {
                Logger.getInstance().log(throwable, throwable?.message)
            }
            // Assigned after logging inside the same try, so a null throwable clears lastError.
            lastError = throwable
        } catch (e: Exception) {
            //pass
        }
    }
}
