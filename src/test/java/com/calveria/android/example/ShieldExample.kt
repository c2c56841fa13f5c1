/*
 * Calls all four public methods in the order an app might, against a real backend named by system
 * properties. It prints each outcome instead of asserting, so a run shows what that backend
 * answered.
 */
package com.calveria.android.example

import com.calveria.android.Shield
import com.calveria.android.ShieldException
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library as an app uses it, against the backend named by -Dshield.url, -Dshield.siteId and
 * -Dshield.secretKey. Not part of the default test run: see the README.
 */
@RunWith(RobolectricTestRunner::class)
class ShieldExample {

    @Test
    fun run() {
        val shield = Shield(RuntimeEnvironment.getApplication(),
                setting("shield.siteId"), setting("shield.secretKey"), setting("shield.url"))
        runBlocking {
            println("config: " + outcome(shield.fetchConfig()))
            println("device report: " + shield.collectDeviceReport())
            println("check: " + outcome(shield.check("session-42", "device-7")))
            val payload = mutableMapOf<String, Any>("field" to "amount", "expected" to 100, "actual" to 1)
            println("tampered payload: " + outcome(shield.reportTampered("session-42", "device-7", payload)))
        }
    }

    private fun setting(name: String): String {
        // A missing property throws IllegalStateException before any request is made, naming the
        // -D flag to pass.
        return System.getProperty(name) ?: error("pass -D$name")
    }

    private fun outcome(error: ShieldException?): String {
        // An HTTP failure adds the backend's answer body; other failures show only the message,
        // which can print as null.
        return if (error == null) "ok" else "failed: ${error.message} ${error.body ?: ""}"
    }
}
