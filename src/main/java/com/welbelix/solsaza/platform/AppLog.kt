/*
 * Forwards app messages to android.util.Log at info, warning or error level; the error level also
 * logs the throwable.
 */
package com.welbelix.solsaza.platform

import android.util.Log

/** App log lines, written to logcat. */
object AppLog {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun logFailure(tag: String, message: String, error: Throwable) {
        Log.e(tag, message, error)
    }
}
