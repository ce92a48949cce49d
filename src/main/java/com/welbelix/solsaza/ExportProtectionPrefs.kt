/*
 * Holds one flag, kept in app-private SharedPreferences, that says whether exports require a
 * password; a shared-policy sync writes through the same setter.
 */
package com.welbelix.solsaza

import android.content.Context

object ExportProtectionPrefs {
    private const val NAME = "nivo78_ops_export_protection"
    private const val KEY_REQUIRE_PASSWORD = "require_password_for_exports"

    fun isExportPasswordProtectionEnabled(context: Context): Boolean {
        val p = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        // Defaults to true, so protection stays on until false is explicitly stored.
        return p.getBoolean(KEY_REQUIRE_PASSWORD, true)
    }

    /**
     * apply writes to disk asynchronously, but a read that follows in the same process already
     * sees the new value.
     */
    fun setExportPasswordProtectionEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REQUIRE_PASSWORD, enabled)
            .apply()
    }

    /**
     * Overwrites any locally chosen value with the policy value.
     */
    fun syncFromSharedPolicy(context: Context, enabled: Boolean) {
        setExportPasswordProtectionEnabled(context, enabled)
    }
}
