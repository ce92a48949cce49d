/*
 * Reports whether the Play Store package is recorded as this app's installer.
 */
package com.welbelix.solsaza.security

import android.content.Context
import android.os.Build

/** True when the recorded installer of this app is Google Play. */
fun isInstalledFromGooglePlay(context: Context): Boolean {
    val pm = context.packageManager
    val pkg = context.packageName
    return try {
        // API 30 and later use getInstallSourceInfo; older releases use the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val src = pm.getInstallSourceInfo(pkg)
            src.installingPackageName == "com.android.vending"
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(pkg) == "com.android.vending"
        }
    } catch (_: Exception) {
        // Any lookup failure counts as not installed from Play.
        false
    }
}
