/*
 * Makes a logger under the default tag at any chosen priority, where getInstance fixes warning
 * priority.
 */
package com.calveria.android.config

internal object LoggerFactory {

    fun withLevel(level: Int): Logger {
        return Logger(Logger.DEFAULT_TAG, level)
    }
}
