/*
 * Every log overload ends in Log.println at the instance's fixed priority under its tag, with a
 * throwable's stack trace appended as text; error alone ignores that priority and logs at error
 * priority. getInstance always gives warning priority.
 */
package com.calveria.android.config

import android.util.Log

/**
 * Writes the library's messages to android.util.Log under one tag, at one level.
 */
internal class Logger(private val tag: String, private val level: Int) {

    fun log(message: String?) {
        Log.println(level, tag, message ?: "null")
    }

    fun log(throwable: Throwable) {
        log(throwable, throwable.message)
    }

    /**
     * The message is formatted with the args when there are any; the throwable's stack trace
     * follows it.
     */
    fun log(throwable: Throwable?, message: String?, vararg args: Any?) {
        // Formatting happens only when args are given, so log(null, "50%") prints 50% unchanged,
        // while log(null, "%d%%", 50) prints the same text after formatting.
        val text = if (message != null && args.isNotEmpty()) String.format(message, *args) else message
        log(if (throwable == null) text else "$text\n${Log.getStackTraceString(throwable)}")
    }

    fun error(throwable: Throwable) {
        Log.e(tag, throwable.message, throwable)
    }

    companion object {
        const val DEFAULT_TAG = "Shield"

        fun getInstance(): Logger {
            return getInstance(DEFAULT_TAG)
        }

        fun getInstance(tag: String): Logger {
            return Logger(tag, Log.WARN)
        }
    }
}
