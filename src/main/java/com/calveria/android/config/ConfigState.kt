package com.calveria.android.config

/**
 * Defaults here must match the reset branch in FpConfigRequest.onResponse, used when remote config
 * is disabled.
 */
internal class ConfigState {
    var fpAnalytics = false
    var fpDisableAuto = false
    var ntEnabled = false

    /**
     * Mirrors the remote ENCRYPTED_PAYLOAD setting.
     */
    var encrypted = true

    /**
     * Config version
     */
    var version = -1

    /**
     * Timeout to cache config setting
     */
    var settingCacheMillis = 1000 * 60 * 5

    /**
     * Last time fetch config from remote in millis
     */
    var lastFetchTime: Long = -1

    /**
     * List of disabled modules
     */
    var disabledModules = emptyList<String>()
}
