package com.solsaza.logic.core

import com.solsaza.logic.ClientManager
import com.solsaza.logic.RegistryManager

/**
 * Reads and writes registry settings keys.
 */
object RegistryEditor {
    /**
     * This is used only when there is no registry manager. Nothing is saved, and the values match
     * the blank-field fallbacks in updateFoundations.
     */
    private fun foundationsMapWhenRegistryUnavailable(): Map<String, String> = mapOf(
        "RT_SALES_TAX" to "0.0825",
        "RT_FED_SAVE" to "0.25",
        "DS_SENIOR_RATE" to "0.0",
        "DS_MILITARY_RATE" to "0.0",
        "DS_RESPONDER_RATE" to "0.0"
    )

    /** Saves multiple foundation rates at once. Blank fields keep safe defaults. */
    fun updateFoundations(
        salesTax: String,
        fedSave: String,
        senior: String,
        military: String,
        responder: String
    ) {
        // Without a registry manager the whole update is dropped with no signal to the caller.
        val manager = ClientManager.registryManager ?: return
        manager.saveData("RT_SALES_TAX", salesTax.ifBlank { "0.0825" })
        manager.saveData("RT_FED_SAVE", fedSave.ifBlank { "0.25" })
        manager.saveData("DS_SENIOR_RATE", senior.ifBlank { "0.0" })
        manager.saveData("DS_MILITARY_RATE", military.ifBlank { "0.0" })
        manager.saveData("DS_RESPONDER_RATE", responder.ifBlank { "0.0" })
    }

    fun saveSetting(key: String, value: String) {
        ClientManager.registryManager?.saveData(key, value)
    }

    /** Returns the five foundation keys, avoiding 0%/0% saved settings.
     * RT_SALES_TAX and RT_FED_SAVE fall back to 0.0825/0.25 when missing or blank (and the default is saved);
     * when both are 0, both are reset to the defaults and saved. */
    fun getCurrentFoundations(): Map<String, String> {
        val manager = ClientManager.registryManager ?: return foundationsMapWhenRegistryUnavailable()
        // Whitespace-only stored values count as missing and get the default.
        val sRaw = manager.loadData("RT_SALES_TAX")?.trim().orEmpty()
        val fRaw = manager.loadData("RT_FED_SAVE")?.trim().orEmpty()
        var sales = if (sRaw.isEmpty()) "0.0825" else sRaw
        var fed = if (fRaw.isEmpty()) "0.25" else fRaw
        val salesNum = sales.toDoubleOrNull()
        val fedNum = fed.toDoubleOrNull()
        // Non-numeric values parse to null, so they never trigger this reset and are returned as
        // stored. Example: "0" and "0.00" both parse to 0.0, so both rates are reset and saved.
        if (salesNum == 0.0 && fedNum == 0.0) {
            sales = "0.0825"
            fed = "0.25"
            manager.saveData("RT_SALES_TAX", sales)
            manager.saveData("RT_FED_SAVE", fed)
        } else {
            // Defaults are written back only for keys that were missing, so stored values are not
            // overwritten here.
            if (sRaw.isEmpty()) manager.saveData("RT_SALES_TAX", sales)
            if (fRaw.isEmpty()) manager.saveData("RT_FED_SAVE", fed)
        }
        // Discount rates fall back only when absent; a stored blank string is returned unchanged.
        return mapOf(
            "RT_SALES_TAX" to sales,
            "RT_FED_SAVE" to fed,
            "DS_SENIOR_RATE" to (manager.loadData("DS_SENIOR_RATE") ?: "0.0"),
            "DS_MILITARY_RATE" to (manager.loadData("DS_MILITARY_RATE") ?: "0.0"),
            "DS_RESPONDER_RATE" to (manager.loadData("DS_RESPONDER_RATE") ?: "0.0")
        )
    }

    /** Foundation keys with **presence only** — never amounts — for support diagnostics. */
    fun getSupportDiagnosticsFoundationSummary(): String {
        val map = getCurrentFoundations()
        if (map.isEmpty()) return "FOUNDATIONS: (unavailable)"
        // Values are never printed; a blank value reports "default".
        return map.entries.joinToString("\n") { (k, v) ->
            val state = if (v.isNotBlank()) "present" else "default"
            "$k: $state"
        }
    }
}
