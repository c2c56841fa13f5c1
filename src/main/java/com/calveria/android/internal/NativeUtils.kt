/*
 * Probes the running process from the JVM side: each detector rereads /proc/self/maps and looks
 * for its marker, ignoring case, in the file-name part of every mapped line, while isPathExists
 * reports whether a path is visible. readLines throws when the map can't be read, and isAvailable
 * tells that beforehand.
 */
package com.calveria.android.internal

import java.io.File

/**
 * The probes of this process: what it can see of the libraries mapped into it
 * (/proc/self/maps) and of the paths it is asked about.
 */
class NativeUtils {

    private val maps = File("/proc/self/maps")

    /**
     * The probes need the process's own memory map.
     */
    fun isAvailable(): Boolean {
        return maps.canRead()
    }

    fun isJiaguDetected(): Boolean {
        return isLibraryMapped("jiagu")
    }

    fun isGboxDetected(): Boolean {
        return isLibraryMapped("gbox")
    }

    fun isChaosDetected(): Boolean {
        return isLibraryMapped("chaos")
    }

    fun isVirtualCameraAppDetected(): Boolean {
        return isLibraryMapped("vcam")
    }

    /**
     * As access(2) answers: 0 when this process can see the path, -1 when it cannot.
     */
    fun isPathExists(path: String): Int {
        return if (File(path).exists()) 0 else -1
    }

    /**
     * Hands back the key it is given.
     */
    fun getKeyValue(key: String): String {
        return key
    }

    private fun isLibraryMapped(marker: String): Boolean {
        // A line with no slash is searched whole; for a mapped path ending in
        // /lib/arm64/libjiagu.so only libjiagu.so is searched, so it matches jiagu while a folder
        // named jiagu would not.
        return maps.readLines().any { it.substringAfterLast('/').contains(marker, ignoreCase = true) }
    }
}
