package com.welbelix.solsaza.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Debug
import com.welbelix.solsaza.BuildConfig

/**
 * Lightweight, local “am I being easily inspected?” signals.
 *
 * These checks are informational only; they must never be the only security control.
 */
object RuntimeSecurityChecks {

    data class Assessment(
        val debuggerAttached: Boolean,
        /** True when the application info carries FLAG_DEBUGGABLE. */
        val packageMarkedDebuggable: Boolean,
    )

    /**
     * A snapshot at call time. A debugger can attach or detach afterwards.
     */
    fun assess(context: Context): Assessment {
        val app = context.applicationContext.applicationInfo
        return Assessment(
            debuggerAttached = Debug.isDebuggerConnected(),
            packageMarkedDebuggable = (app.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        )
    }

    /** Short user-facing messages. Empty in [BuildConfig.DEBUG] builds. */
    fun activeRiskMessages(context: Context): List<String> {
        // Debug builds are normally debuggable and often run under a debugger, so warnings would
        // always show there.
        if (BuildConfig.DEBUG) return emptyList()
        val a = assess(context)
        return buildList {
            if (a.debuggerAttached) {
                add(
                    "A debugger is attached to this app process.",
                )
            }
            if (a.packageMarkedDebuggable) {
                add(
                    "This install is marked debuggable (unexpected for a store release). Only install from a source you trust.",
                )
            }
        }
    }

    /** Technical detail lines for security diagnostics. */
    fun diagnosticLines(context: Context): List<String> {
        // Unlike activeRiskMessages, this reports values in debug builds too.
        val a = assess(context)
        return listOf(
            "Runtime posture (app-visible only):",
            "  BuildConfig.DEBUG: ${BuildConfig.DEBUG}",
            "  Debugger attached: ${a.debuggerAttached}",
            "  FLAG_DEBUGGABLE (manifest): ${a.packageMarkedDebuggable}",
            "  Note: root / malware / other apps are not inferred here.",
        )
    }
}
