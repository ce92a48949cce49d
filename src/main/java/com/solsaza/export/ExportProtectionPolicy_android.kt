/*
 * Stores one switch, whether exports must be password-protected, in a private SharedPreferences
 * file reached through the application context.
 */
package com.solsaza.export

import android.content.Context
import com.solsaza.core.AndroidPlatform

private const val EXPORT_PROTECTION_PREFS = "nivo78_ops_export_protection"
private const val KEY_REQUIRE_PASSWORD = "require_password_for_exports"

fun isExportPasswordProtectionRequired(): Boolean {
    val ctx = AndroidPlatform.context.applicationContext
    // Defaults to true, so exports require a password until a caller stores false.
    return ctx.getSharedPreferences(EXPORT_PROTECTION_PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_REQUIRE_PASSWORD, true)
}

fun setExportPasswordProtectionRequired(enabled: Boolean) {
    // apply() writes to disk in the background, but the in-memory preferences update at once, so a
    // read right after sees the new value.
    AndroidPlatform.context.applicationContext
        .getSharedPreferences(EXPORT_PROTECTION_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_REQUIRE_PASSWORD, enabled)
        .apply()
}
