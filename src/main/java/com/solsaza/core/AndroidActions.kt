/*
 * Android platform actions: a fixed system-check string and debug-level event logging.
 */
package com.solsaza.core

import android.util.Log

class AndroidActions : PlatformActions {
    override fun executeSystemCheck(): String = "ANDROID_OS_SECURE: TRUE"

    override fun logEvent(message: String) {
        Log.d("N78-Ops", message)
    }
}
