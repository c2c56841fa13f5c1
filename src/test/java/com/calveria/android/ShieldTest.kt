/*
 * Drives Shield end to end against one test backend shared by the whole class, started before its
 * tests and closed after them. fetchConfig is checked against the config file that backend serves.
 * The cache window is checked by editing the config's version and fetch time. check and
 * reportTampered are checked by the lines the backend prints, and a wrong secret key by the
 * refusal it answers.
 */
package com.calveria.android

import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShieldTest {

    /**
     * Each call builds a new Shield, so every test starts with a fresh config and no cached fetch.
     */
    private fun shield(secretKey: String = BackendStubProcess.SECRET_KEY) = Shield(RuntimeEnvironment.getApplication(),
            BackendStubProcess.SITE_ID, secretKey, backend.url)

    @Test
    fun fetchConfigReadsTheSitesConfig() {
        val shield = shield()

        assertNull(runBlocking { shield.fetchConfig() })

        val config = shield.config
        assertEquals(3, config.version)
        assertFalse(config.encrypted)
        assertTrue(config.fpAnalytics)
        assertFalse(config.fpDisableAuto)
        assertTrue(config.ntEnabled)
        assertEquals(600_000, config.settingCacheMillis)
        assertEquals(listOf("SENSOR_MODULE"), config.disabledModules)
    }

    @Test
    fun fetchConfigIsSkippedInsideTheCacheWindow() {
        val shield = shield()
        runBlocking { shield.fetchConfig() }
        // A local marker: if the next call fetched, version would go back to the file's 3.
        shield.config.version = 99

        runBlocking { shield.fetchConfig() }
        assertEquals(99, shield.config.version)

        // Moving the last fetch one whole window back makes now minus lastFetchTime at least
        // settingCacheMillis, so this call fetches.
        shield.config.lastFetchTime -= shield.config.settingCacheMillis
        runBlocking { shield.fetchConfig() }
        assertEquals(3, shield.config.version)
    }

    @Test
    fun checkArrivesWithItsIds() {
        assertNull(runBlocking { shield().check("session-1", "device-1") })

        // awaitLine skips lines printed for other requests, such as those from earlier tests.
        assertEquals("check session=session-1 device=device-1 payload={}", backend.awaitLine("check"))
    }

    @Test
    fun tamperedPayloadArrivesWhole() {
        val payload = linkedMapOf<String, Any>("field" to "amount", "expected" to 100, "actual" to 1)

        assertNull(runBlocking { shield().reportTampered("session-2", "device-2", payload) })

        // The field order survives because linkedMapOf keeps insertion order, which Gson writes
        // unchanged; whole numbers stay whole.
        assertEquals("tampered session=session-2 device=device-2 payload={\"field\":\"amount\",\"expected\":100,\"actual\":1}",
                backend.awaitLine("tampered"))
    }

    @Test
    fun aWrongSecretKeyIsRefusedWithTheBackendsReason() {
        // The site id is right and only the key is wrong, so the signature check refuses the
        // request, not the site check.
        val error = runBlocking { shield("not-the-secret").fetchConfig() }!!

        assertEquals(ShieldException.Kind.HTTP, error.kind)
        assertTrue(error.message!!.startsWith("HTTP 401"))
        assertEquals("{\"error\":\"signature does not match timestamp\"}", error.body)
    }

    companion object {
        private lateinit var backend: BackendStubProcess

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = BackendStubProcess()
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend.close()
        }
    }
}
