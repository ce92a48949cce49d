package com.solsaza.registry

import com.solsaza.logic.RegistryManager
import java.util.Locale
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Category → QuickBooks *account name* resolution for IIF lines and bank title.
 *
 * #### Defaults (internal code → QB account name)
 * | Internal code | QuickBooks account name (default) |
 * |---|---|
 * | EQUIPMENT | Equipment |
 * | SOFTWARE | Software & Subscriptions |
 * | TRAVEL | Travel |
 * | MILEAGE | Automobile |
 * | MEALS | Meals & Entertainment |
 * | MARKETING | Advertising & Marketing |
 * | CONTRACTORS | Job Costs:Subcontractors |
 * | OFFICE_SUPPLIES | Office Supplies |
 * | OTHER | Miscellaneous |
 *
 * **Overlay precedence** in [getMappedAccount]:
 * 1. Trimmed category token exactly matches an overlay key (`QB_CATEGORY_ACCOUNT_MAP` JSON).
 * 2. Uppercased token matches an overlay key.
 * 3. Hardcoded default table (trimmed key first, then uppercase key).
 * 4. Otherwise **OTHER → Miscellaneous** (same string as default table for `OTHER`).
 */
class RegistryBackedInternalSettings(
    private val registryManager: RegistryManager,
) : InternalSettings {

    private val json = Json {
        ignoreUnknownKeys = true
    }

    /** Parsed overlay map (QuickBooks account titles). */
    private var cachedOverlay: Map<String, String>? = null

    /** Canonical defaults (see **Defaults** in the top-level KDoc table). */
    private val defaultCategoryAccounts = mapOf(
        "EQUIPMENT" to "Equipment",
        "SOFTWARE" to "Software & Subscriptions",
        "TRAVEL" to "Travel",
        "MILEAGE" to "Automobile",
        "MEALS" to "Meals & Entertainment",
        "MARKETING" to "Advertising & Marketing",
        "CONTRACTORS" to "Job Costs:Subcontractors",
        "OFFICE_SUPPLIES" to "Office Supplies",
        "OTHER" to "Miscellaneous",
    )

    /**
     * Parsed once per instance, so later edits to the key are not seen. Missing, blank or
     * malformed JSON yields an empty overlay, which is also cached, so only defaults apply.
     */
    private fun overlay(): Map<String, String> {
        cachedOverlay?.let { return it }
        val raw = registryManager.loadData(QuickBooksExportPreferenceKeys.CATEGORY_ACCOUNT_MAP)?.takeIf { it.isNotBlank() }
        val parsed = raw?.let {
            runCatching {
                json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it)
            }.getOrDefault(emptyMap())
        } ?: emptyMap()
        cachedOverlay = parsed
        return parsed
    }

    override fun getMappedAccount(category: String): String {
        val trimmed = category.trim()
        // A blank or whitespace-only category skips the overlay, even an overlay entry for OTHER.
        if (trimmed.isEmpty()) {
            return defaultCategoryAccounts.getValue("OTHER")
        }

        // The exact key is tried before the uppercase one, so a mixed-case overlay key wins. Blank
        // overlay values fall through to the defaults, and returned names are trimmed.
        overlay()[trimmed]?.takeIf { it.isNotBlank() }?.let { return it.trim() }
        overlay()[trimmed.uppercase(Locale.ROOT)]?.takeIf { it.isNotBlank() }?.let { return it.trim() }

        // Default keys are all uppercase, so lowercase input hits the next line, e.g. " meals "
        // gives "Meals & Entertainment".
        defaultCategoryAccounts[trimmed]?.let { return it }
        defaultCategoryAccounts[trimmed.uppercase(Locale.ROOT)]?.let { return it }
        // Unknown codes get the default OTHER title. An overlay entry for OTHER is not consulted
        // here.
        return defaultCategoryAccounts.getValue("OTHER")
    }

    /**
     * A stored blank or whitespace-only value falls back to the default title, and the same holds
     * for the three getters below.
     */
    override val bankAccountNameForIif: String
        get() = registryManager.loadData(QuickBooksExportPreferenceKeys.BANK_ACCOUNT_IIF)?.trim()
            ?.takeIf { it.isNotEmpty() } ?: "Checking"

    override val incomeAccountForIif: String
        get() = registryManager.loadData(QuickBooksExportPreferenceKeys.INCOME_ACCOUNT_IIF)?.trim()
            ?.takeIf { it.isNotEmpty() } ?: "Income"

    override val accountsReceivableAccountForIif: String
        get() = registryManager.loadData(QuickBooksExportPreferenceKeys.AR_ACCOUNT_IIF)?.trim()
            ?.takeIf { it.isNotEmpty() } ?: "Accounts Receivable"

    override val salesTaxPayableAccountForIif: String
        get() = registryManager.loadData(QuickBooksExportPreferenceKeys.SALES_TAX_ACCOUNT_IIF)?.trim()
            ?.takeIf { it.isNotEmpty() } ?: "Sales Tax Payable"

    /**
     * A missing or non-numeric stored value reads as 0.
     */
    override val lastExportTimestamp: Long
        get() = registryManager.loadData(QuickBooksExportPreferenceKeys.LAST_EXPORT_TIMESTAMP)?.toLongOrNull() ?: 0L

    /**
     * LAST is copied into PREVIOUS before it is overwritten, so one rewind restores it. The raw
     * string is copied without checking that it is a number.
     */
    override fun markExportCompleted() {
        val currentTime = (registryManager.loadData(QuickBooksExportPreferenceKeys.LAST_EXPORT_TIMESTAMP) ?: "0")
        registryManager.saveData(QuickBooksExportPreferenceKeys.PREVIOUS_EXPORT_TIMESTAMP, currentTime)
        @OptIn(ExperimentalTime::class)
        registryManager.saveData(
            QuickBooksExportPreferenceKeys.LAST_EXPORT_TIMESTAMP,
            Clock.System.now().toEpochMilliseconds().toString(),
        )
    }

    /**
     * There is only one step of history, so a second rewind leaves LAST equal to PREVIOUS. With no
     * PREVIOUS stored, LAST becomes "0", which reads as no export.
     */
    override fun rewindQuickBooksExport() {
        val previousTime = (registryManager.loadData(QuickBooksExportPreferenceKeys.PREVIOUS_EXPORT_TIMESTAMP) ?: "0")
        registryManager.saveData(QuickBooksExportPreferenceKeys.LAST_EXPORT_TIMESTAMP, previousTime)
    }
}
