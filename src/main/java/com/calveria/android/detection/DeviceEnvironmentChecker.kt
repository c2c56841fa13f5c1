/*
 * Gathers facts about the running app into one map, serializes that map to JSON and hands it to
 * putInfo before collectDeviceReport returns getData(). buildInfoMap drives the work: it reads
 * package data synchronously, then starts the slower probes (clone-file scan, signing-key hashes,
 * native key fetch, virtual-app and packer checks, granted permissions) as child coroutines inside
 * a supervisorScope. All of those children finish before the map is serialized. Probes write into
 * one shared ConcurrentHashMap under keys from nativeUtils.getKeyValue, and most failures leave an
 * empty or false value or a missing key rather than an exception.
 */
package com.calveria.android.detection

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.text.TextUtils
import android.util.Pair
import com.google.gson.Gson
import com.calveria.android.config.Logger
import com.calveria.android.config.SecurityHelper
import com.calveria.android.internal.CryptoUtils
import com.calveria.android.internal.NativeUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class DeviceEnvironmentChecker(
    private val context: Context,
    private val nativeUtils: NativeUtils,
    private val cryptoUtils: CryptoUtils
) : DetectionBase() {

    /**
     * One handler instance is shared by every probe launched in buildInfoMap; it is registered
     * under CoroutineExceptionHandler.Key so the coroutine machinery finds it as the exception
     * handler.
     */
    private val errorHandler = LoggingExceptionHandler(CoroutineExceptionHandler.Key)

    companion object {
        private const val TAG = "a"
    }
    /**
     * Used with supervisorScope, this handler lets a failing probe end on its own while its
     * siblings keep running. That probe's key is then simply absent from the report.
     */
    class LoggingExceptionHandler(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Dibiarkan kosong agar error ditelan di sini dan tidak diteruskan ke handler default.
        }
    }

    /**
     * withContext(coroutineContext) keeps the caller's own dispatcher, so the report is built on
     * whatever context the caller suspends from.
     */
    suspend fun collectDeviceReport(): ConcurrentMap<String, Any> = withContext(coroutineContext) {
        buildInfoMap(context)
    }

    /**
     * Returns "jiagu" only when the native library is available and reports that check as
     * positive, otherwise "". Errors are logged, not thrown.
     */
    private suspend fun detectPacker(): String = withContext(coroutineContext) {
        var result = ""
        try {
            if (nativeUtils.isAvailable()) {
                if (nativeUtils.isJiaguDetected()) {
                    result = "jiagu"
                }
            }
        } catch (e: Throwable) {
            Logger.getInstance().error(e)
        }
        result
    }

    /**
     * Checks run in a fixed priority order (gbox, then chaos, then vcapp), and only the first
     * positive one is reported. Any error, or an unavailable native library, yields "" with
     * nothing logged.
     */
    private suspend fun detectVirtualApp(): String = withContext(coroutineContext) {
        var result = ""
        try {
            if (nativeUtils.isAvailable()) {
                if (nativeUtils.isGboxDetected()) {
                    result = "gbox"
                } else if (nativeUtils.isChaosDetected()) {
                    result = "chaos"
                } else if (nativeUtils.isVirtualCameraAppDetected()) {
                    result = "vcapp"
                }
            }
        } catch (e: Throwable) {
        }
        result
    }

    /**
     * The result is true only when isPathExists returns exactly -1 for the app's files directory.
     * Any other status, an unavailable library or an exception gives false.
     */
    private suspend fun isCloneFilesPresent(): Boolean = withContext(coroutineContext) {
        var result = false
        try {
            if (nativeUtils.isAvailable()) {
                val path = context.filesDir.absolutePath
                val status = nativeUtils.isPathExists(path)
                result = status == -1
            }
        } catch (e: Throwable) {
        }
        result
    }

    /**
     * Only the first file whose name contains the "l" key value is read, and its result is
     * returned at once, so later files are never examined. For each other file the shared_prefs
     * file is checked instead, and that check returns as soon as the file is read successfully.
     */
    private suspend fun scanCloneFiles(context: Context): Pair<Boolean, String> = withContext(coroutineContext) {
        try {
            val files = context.fileList()
            for (file in files) {
                if (file.contains(nativeUtils.getKeyValue("l"))) {
                    // The matching file's content is returned when no marker word is found,
                    // letting the caller inspect it.
                    val stream = context.openFileInput(file) ?: return@withContext Pair(false, "")
                    val streamReader = InputStreamReader(stream, StandardCharsets.UTF_8)
                    val fileText = StringBuilder()
                    var found = false

                    // Jika pembacaan gagal, kembalikan isi yang sudah terbaca
                    try {
                        val reader = BufferedReader(streamReader)
                        reader.use { br ->
                            var line: String?
                            while (br.readLine().also { line = it } != null) {
                                fileText.append(line)
                                if (line != null && (
                                            line!!.contains("applisto") || line!!.contains("begal") ||
                                                    line!!.contains("appclone") || line!!.contains("bajingan") ||
                                                    line!!.contains("bangsat"))
                                ) {
                                    found = true
                                    break
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        // A read error still returns (false, text read so far), because the return
                        // below runs after this catch.
                        found = false
                    }
                    return@withContext if (found) Pair(true, "") else Pair(false, fileText.toString())
                } else {
                    // This path is built from dataDir, not filesDir, so it is checked
                    // independently of the fileList entries.
                    val checkFile = "${context.applicationInfo.dataDir}/shared_prefs/com.applisto.appcloner.classes.xml"
                    val prefsFile = File(checkFile)
                    if (prefsFile.exists()) {
                        val fileText = StringBuilder()
                        val streamReader = InputStreamReader(FileInputStream(prefsFile), StandardCharsets.UTF_8)

                        // Jika pembacaan gagal, lanjut ke file berikutnya
                        try {
                            val reader = BufferedReader(streamReader)
                            reader.use { br ->
                                var line: String?
                                while (br.readLine().also { line = it } != null) {
                                    fileText.append(line)
                                    if (line != null && line!!.contains("applisto")) {
                                        return@withContext Pair(true, "")
                                    }
                                }
                            }
                            // Returned only when the whole prefs file was read without finding
                            // "applisto". A read error falls through to the next file name.
                            return@withContext Pair(false, fileText.toString())
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
        } catch (e: Throwable) {
        }
        // Reached when there are no files, or when no file led to an earlier return.
        return@withContext Pair(false, "")
    }

    /**
     * Runs on Dispatchers.Default, so package-manager calls and hashing leave the caller's thread.
     */
    private suspend fun getSigningKeys(context: Context): String = withContext(Dispatchers.Default) {
        var result = ""
        val hashList = ArrayList<String>()

        try {
            val pm = context.packageManager
            val packageSignatures: Array<Signature>?

            val packageName = context.packageName

            // --- Logika Pengambilan Signature ---
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                var newSignatures: Array<Signature>? = null
                try {
                    // On API 28 and later, a failed lookup here ends the method with "" and never
                    // falls back to the older signatures API.
                    val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    newSignatures = info.signingInfo!!.apkContentsSigners
                } catch (e: Throwable) {
                    Logger.getInstance(TAG).error(e)
                    return@withContext ""
                }
                packageSignatures = newSignatures
            } else {
                packageSignatures = null
            }

            // Falls back to GET_SIGNATURES below API 28, and also when apkContentsSigners came
            // back null.
            val finalSignatures = packageSignatures ?:
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures

            // --- Logika Hashing SHA1 ---
            if (finalSignatures != null) {
                for (signature in finalSignatures) {
                    val bytes = signature.toByteArray()
                    val sign = hashSha1(bytes)

                    // hashSha1 returns "" on failure, so a failed digest is skipped rather than
                    // added as an empty entry.
                    if (!TextUtils.isEmpty(sign)) {
                        hashList.add(sign)
                    }
                }
            }
            // Hashes are comma-joined in signer order; two signers give "hash1,hash2", and none
            // gives "".
            result = TextUtils.join(",", hashList)

        } catch (e: Throwable) {
            Logger.getInstance(TAG).error(e)
        }
        result
    }

    private fun hashSha1(input: ByteArray): String {
        return try {
            // "SHA1" is accepted as an alias of SHA-1 by the standard Java security providers.
            val digest = MessageDigest.getInstance("SHA1")
            digest.update(input)
            SecurityHelper.bytesToHex(digest.digest())
        } catch (e: Throwable) {
            Logger.getInstance(TAG).error(e)
            ""
        }
    }

    private fun getAppLabel(context: Context): String {
        val pm = context.packageManager
        var applicationInfo: ApplicationInfo? = null
        try {
            val packageName = context.applicationInfo.packageName
            applicationInfo = pm.getApplicationInfo(packageName, 0)
        } catch (e: Throwable) {
        }
        // Falls back to "Unknown" when the lookup throws. The caller wraps this call in its own
        // try, so an exception here leaves the label as "".
        return (if (applicationInfo != null) pm.getApplicationLabel(applicationInfo) else "Unknown") as String
    }

    private suspend fun fetchNativeKey(nativeUtils: NativeUtils, cryptoUtils: CryptoUtils): String = withContext(Dispatchers.Default) {
        return@withContext try {
            // Caps the native key fetch at 6000 ms. The resulting TimeoutCancellationException is
            // an Exception, so a timeout returns "" like any other failure.
            withTimeout(6000) {
                return@withTimeout SecurityHelper.fetchKey(nativeUtils, cryptoUtils)
            }
        } catch (e: Exception) {
            ""
        }
    }

    private suspend fun buildInfoMap(context: Context): ConcurrentMap<String, Any> = withContext(coroutineContext) {

        // ConcurrentHashMap is needed because launched probes may write from different threads. It
        // rejects null keys and values, so a null write throws inside that probe.
        val infoMap = ConcurrentHashMap<String, Any?>()

        try {
            val pm = context.packageManager
            var packageName: String? = ""

            try {
                packageName = context.packageName
            } catch (e: Throwable) {
                Logger.getInstance().error(e)
                // The marker "error" stands in for the package name in every later lookup and in
                // the report.
                packageName = "error"
            }

            // When the native library is unavailable, infoMap stays empty and the serialized
            // report is "{}".
            if (nativeUtils.isAvailable()) {
                var packageInfo: PackageInfo? = null
                try {
                    // packageInfo stays null if this lookup fails, and the firstInstallTime entry
                    // is then skipped further down.
                    packageInfo = pm.getPackageInfo(packageName, 0)
                    putInfo(nativeUtils.getKeyValue("a"), packageInfo.versionName)
                    putInfo(nativeUtils.getKeyValue("b"), packageInfo.versionCode.toString())
                } catch (e: Throwable) {
                    Logger.getInstance().error(e)
                }

                var installer = ""
                try {
                    installer = pm.getInstallerPackageName(packageName) ?: ""
                } catch (e: Throwable) {
                    Logger.getInstance().error(e)
                }

                var label = ""
                try {
                    label = getAppLabel(context)
                } catch (e: Throwable) {
                    Logger.getInstance().error(e)
                }

                val isFromTrustedStore = installer.startsWith(nativeUtils.getKeyValue("dt"))

                // supervisorScope returns only after all launched children complete. This is what
                // guarantees their results are in infoMap before Gson serializes it below.
                supervisorScope {

                    infoMap[nativeUtils.getKeyValue("d")] = packageName
                    // Both parts of the scan result are written from the same coroutine, so they
                    // always come from one scan.
                    launch(errorHandler) {
                        val result = scanCloneFiles(context)
                        infoMap[nativeUtils.getKeyValue("e")] = result.first
                        infoMap[nativeUtils.getKeyValue("ds")] = result.second
                    }
                    launch(errorHandler) {
                        infoMap[nativeUtils.getKeyValue("f")] = getSigningKeys(context)
                    }
                    launch(errorHandler) {
                        infoMap[nativeUtils.getKeyValue("ef")] = fetchNativeKey(nativeUtils, cryptoUtils)
                    }
                    infoMap[nativeUtils.getKeyValue("g")] = isFromTrustedStore
                    infoMap[nativeUtils.getKeyValue("h")] = installer
                    infoMap[nativeUtils.getKeyValue("i")] = label

                    launch(errorHandler) {
                        // Stored as the string "true" or "false", whereas the "eh" entry holds a
                        // Boolean.
                        infoMap[nativeUtils.getKeyValue("dr")] = hasInstallerPackage(context).toString()
                    }

                    launch(errorHandler) {
                        infoMap[nativeUtils.getKeyValue("eb")] = detectVirtualApp()
                    }

                    // Runs synchronously inside the scope; a null result is stored as "" so the
                    // map never receives null.
                    infoMap[nativeUtils.getKeyValue("ec")] = getInstallerName(context) ?: ""

                    launch(errorHandler) {
                        infoMap[nativeUtils.getKeyValue("eg")] = detectPacker()
                    }

                    launch(errorHandler) {
                        infoMap[nativeUtils.getKeyValue("eh")] = isCloneFilesPresent()
                    }

                    // firstInstallTime (sinkron)
                    packageInfo?.let {
                        infoMap[nativeUtils.getKeyValue("j")] = it.firstInstallTime
                    }

                    // Mendapatkan daftar izin yang diberikan (coroutine terpisah)
                    launch(errorHandler) {
                        // Written at the end even when the lookup fails, in which case the value
                        // is "".
                        val permissionList = ArrayList<String>()
                        try {
                            val info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                            val perms = info?.requestedPermissions
                            if (perms != null && perms.isNotEmpty()) {
                                for (i in perms.indices) {
                                    // Only permissions the app currently holds are kept;
                                    // requestedPermissionsFlags is indexed in parallel with
                                    // requestedPermissions.
                                    if ((info.requestedPermissionsFlags!![i] and
                                                PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
                                    ) {
                                        val permissionName = perms[i]
                                        // Keeps the text after the last dot. For example,
                                        // "android.permission.CAMERA" becomes "camera", a name
                                        // with no dot is kept whole (-1 + 1 = 0), and a name
                                        // ending in a dot is skipped.
                                        val start = permissionName.lastIndexOf(".") + 1
                                        if (permissionName.length > start) {
                                            val shortName = permissionName.substring(start).lowercase(
                                                Locale.ROOT
                                            )
                                            permissionList.add(shortName)
                                        }
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                            Logger.getInstance().error(e)
                        }

                        // Simpan hasil di akhir coroutine
                        infoMap[nativeUtils.getKeyValue("k")] = TextUtils.join(",", permissionList)
                    }
                }
            }
        } catch (e: Throwable) {
            Logger.getInstance(TAG).error(e)
        }
        // Runs after the supervisorScope has finished and outside the try, so it serializes
        // whatever entries were written, even if an earlier step threw.
        val reportJson = Gson().toJson(infoMap)
        putInfo(nativeUtils.getKeyValue("c"), reportJson)

        return@withContext getData()
    }

    /**
     * Returns true only when the installer lookup for a timestamp string completes without an
     * Exception; the returned value itself is ignored.
     */
    private suspend fun hasInstallerPackage(context: Context): Boolean = withContext(coroutineContext) {
        val pm = context.packageManager
        return@withContext try {
            pm.getInstallerPackageName(System.currentTimeMillis().toString())
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns whatever the lookup gives for a timestamp string, which may be null, and returns ""
     * if an Exception is thrown.
     */
    private fun getInstallerName(context: Context): String? {
        val pm = context.packageManager
        return try {
            pm.getInstallerPackageName(System.currentTimeMillis().toString())
        } catch (e: Exception) {
            ""
        }
    }
}
