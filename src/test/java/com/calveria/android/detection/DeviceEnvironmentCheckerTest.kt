/*
 * Checks the report that DeviceEnvironmentChecker builds against a package Robolectric describes,
 * set up before each test with a version, a label, two signatures, an installer, and two requested
 * permissions of which one is granted. Two values sit at the report's top level; the rest arrive
 * as one JSON string under key c, which collectReport parses. Files the tests write into the app's
 * files directory feed the report's file checks.
 */
package com.calveria.android.detection

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.calveria.android.internal.CryptoUtils
import com.calveria.android.internal.NativeUtils
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DeviceEnvironmentCheckerTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is the shadow's own PackageInfo, so edits made to it here are what the package manager
     * reports.
     */
    private val packageInfo: PackageInfo =
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)

    @Before
    fun setUp() {
        packageInfo.versionName = "2.4.1"
        // Set through the deprecated field; the report gives it back as the text 241.
        @Suppress("DEPRECATION")
        packageInfo.versionCode = 241
        packageInfo.applicationInfo!!.nonLocalizedLabel = "Demo Wallet"
        // Each Signature is built from the hex text 01 or 02; the expected value under f lists one
        // entry per signature, comma-joined in this order.
        packageInfo.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("01"), Signature("02"))) }
        context.packageManager.setInstallerPackageName(context.packageName, "com.android.vending")
        // Camera is granted and contacts is not, so only camera appears in the expected permission
        // list.
        grantPermissions("android.permission.CAMERA" to true, "android.permission.READ_CONTACTS" to false)
    }

    private fun grantPermissions(vararg permissions: Pair<String, Boolean>) {
        // The two arrays are index-aligned: flag i belongs to permission i, and only
        // REQUESTED_PERMISSION_GRANTED counts as granted.
        packageInfo.requestedPermissions = permissions.map { it.first }.toTypedArray()
        packageInfo.requestedPermissionsFlags =
                permissions.map { if (it.second) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }.toIntArray()
    }

    private fun collectReport(): Pair<Map<String, Any>, JSONObject> {
        val report = runBlocking { DeviceEnvironmentChecker(context, NativeUtils(), CryptoUtils()).collectDeviceReport() }
        return report to JSONObject(report["c"] as String)
    }

    @Test
    fun reportsWhatTheDeviceHolds() {
        // Mode 0 is MODE_PRIVATE; the file lands in the app's files directory.
        context.openFileOutput("profile.txt", 0).use { it.write("theme=dark\nlang=en\n".toByteArray()) }

        val (report, info) = collectReport()

        assertEquals("2.4.1", report["a"])
        assertEquals("241", report["b"])
        assertEquals(context.packageName, info.getString("d"))
        assertFalse(info.getBoolean("e"))
        // The file's two lines come back joined with nothing between them.
        assertEquals("theme=darklang=en", info.getString("ds"))
        assertEquals("bf8b4530d8d246dd74ac53a13471bba17941dff7,c4ea21bb365bbeeaf5f2c654883e56d11e43c44e", info.getString("f"))
        assertTrue(info.getString("ef").matches(Regex("[0-9a-f]{100,}")))
        assertEquals("com.android.vending", info.getString("h"))
        assertFalse(info.getBoolean("g"))
        assertEquals("Demo Wallet", info.getString("i"))
        // Under Robolectric these keys give empty text and false.
        assertEquals("", info.getString("eb"))
        assertEquals("", info.getString("eg"))
        assertFalse(info.getBoolean("eh"))
        assertEquals(packageInfo.firstInstallTime, info.getLong("j"))
        assertEquals("camera", info.getString("k"))
    }

    @Test
    fun cloneFileWithAMarkerLineIsFoundAndItsTextDropped() {
        // The marker line sits between plain lines, and the whole file's text is dropped, not just
        // that line.
        context.openFileOutput("clone.cfg", 0).use { it.write("x=1\nsource=appclone\ny=2\n".toByteArray()) }

        val info = collectReport().second

        assertTrue(info.getBoolean("e"))
        assertEquals("", info.getString("ds"))
    }

    @Test
    fun permissionShortNamesKeepANameWithNoDotAndSkipOneEndingInADot() {
        grantPermissions("android.permission.INTERNET" to true, "PLAIN_NAME" to true, "com.example." to true)
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("tr-TR"))
        try {
            assertEquals("internet,plain_name", collectReport().second.getString("k"))
        } finally {
            // Restored so that later tests run under the usual default locale.
            Locale.setDefault(locale)
        }
    }
}
