/*
 * Feeds bodies straight into FpConfigRequest.onResponse, without HTTP, and reads the config it
 * keeps. JUnit makes a new instance for each test, so every test starts from the defaults.
 */
package com.calveria.android.request

import com.calveria.android.ShieldException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FpConfigRequestTest {

    private val request = FpConfigRequest("site", "secret")
    /**
     * Read once, yet the assertions see later changes, so onResponse updates this same config
     * object.
     */
    private val config = request.config

    @Test
    fun disabledResetsToDefaults() {
        // version arrives as a string here; badBodiesSetLastError shows that a number is refused.
        request.onResponse("""{"enabled": true, "version": "4", "settings": {"ENCRYPTED_PAYLOAD": 0,
            "FP_ANALYTICS": 1, "FP_DISABLE_AUTO": 1, "FP_SETTING_CACHE": 60, "NT_ENABLED": 1, "A_MODULE": 0}}""")

        // enabled false puts everything back to defaults after a full config, including encrypted
        // true, version -1 and a 300000 ms cache.
        request.onResponse("""{"enabled": false}""")

        assertTrue(config.encrypted)
        assertEquals(-1, config.version)
        assertFalse(config.fpAnalytics)
        assertFalse(config.fpDisableAuto)
        assertEquals(300_000, config.settingCacheMillis)
        assertFalse(config.ntEnabled)
        assertEquals(emptyList<String>(), config.disabledModules)
    }

    @Test
    fun modulesAreDisabledOnceAndEnabledAgain() {
        request.onResponse("""{"enabled": true, "settings": {"ENCRYPTED_PAYLOAD": 0, "A_MODULE": 0, "B_MODULE": 0}}""")
        // A_MODULE goes from 0 to 1 while B_MODULE stays 0; the list then holds B_MODULE once, so
        // a repeated 0 adds no duplicate and a 1 removes the entry.
        request.onResponse("""{"enabled": true, "settings": {"ENCRYPTED_PAYLOAD": 0, "A_MODULE": 1, "B_MODULE": 0}}""")

        assertEquals(listOf("B_MODULE"), config.disabledModules)
    }

    @Test
    fun bodyWithoutEnabledLeavesTheConfigAlone() {
        request.onResponse("""{"version": "7", "settings": {"FP_ANALYTICS": 1}}""")

        assertEquals(-1, config.version)
        assertFalse(config.fpAnalytics)
        // Without enabled nothing is applied, yet the fetch time is stamped and no error is kept,
        // so fetchConfig's cache window starts all the same.
        assertTrue(config.lastFetchTime > 0)
        assertNull(request.getLastError())
    }

    @Test
    fun badBodiesSetLastError() {
        request.onResponse("""{"enabled": true, "version": 5}""")
        assertEquals(ShieldException.Kind.UNEXPECTED, request.getLastError()!!.kind)
        assertEquals(-1, config.version)

        // FP_ANALYTICS is applied even though the missing ENCRYPTED_PAYLOAD sets the error, so
        // settings are taken before that check fails.
        request.onResponse("""{"enabled": true, "settings": {"FP_ANALYTICS": 1}}""")
        assertEquals("no encrypted config error", request.getLastError()!!.message)
        assertTrue(config.fpAnalytics)

        request.onResponse("not json")
        assertEquals(ShieldException.Kind.UNEXPECTED, request.getLastError()!!.kind)
    }
}
