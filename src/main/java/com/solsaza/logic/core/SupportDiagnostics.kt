/*
 * Builds plain-text support diagnostics for feedback email out of in-memory client data, the
 * business profile, entitlements and the key-value registry behind ClientManager.registryManager.
 * buildFeedbackAppendix joins the settings summary and the extended appendix, then caps the
 * result. The summary gathers device labels, aggregate counts, chosen profile settings and
 * registry flags. The extended part lists registry scalars after filtering out blob keys,
 * sensitive key patterns and long values. Each builder reads the registry manager again, and every
 * helper handles a null manager by printing a placeholder or zero counts.
 */
package com.solsaza.logic.core

import com.solsaza.core.EntitlementsHolder
import com.solsaza.logic.ClientManager
import com.solsaza.logic.LeadStatus
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.RegistryManager
import com.solsaza.network.Nivo78DocHostRuntime
import com.solsaza.network.isNivo78HostedDocumentUploadConfigured
import com.solsaza.registry.RegistrySettings

object SupportDiagnostics {

    /**
     * Character budget shared by both appendix builders; output longer than this keeps its first
     * 14,000 characters and gets a one-line truncation marker, so the returned text can be
     * slightly longer than the cap.
     */
    private const val MAX_APPENDIX_CHARS = 14_000

    /** Large JSON blobs — never inlined into mail. */
    private val registryBlobKeys: Set<String> = setOf(
        "CLIENT_REGISTRY",
        "QUOTE_REGISTRY",
        "TASK_REGISTRY",
        "EXPENSE_REGISTRY",
        "INVENTORY_REGISTRY",
        "IDENTITY_VAULT",
        "BUSINESS_PROFILE",
    )

    /** Short string keys that may appear in the scalar section when small. */
    private val registryKeysAllowShortValue: Set<String> = setOf(
        "APP_THEME",
        "BACKUP_FREQ",
        "SEC_BACKUP_PASSWORD_REQUIRED",
        "SEC_VAULT_ENCRYPTED",
        "SEC_MASTER_PASSWORD_ENABLED",
        "ST_SETUP_FINISHED",
        "LEGAL_ACCEPTANCE_DISCLOSURE_VERSION",
        "PROVISIONING_COMPLETE",
        "REVENUE_GOAL",
    )

    /**
     * Matches case-insensitively by substring or prefix, so "sync_token_v2" is caught by "TOKEN"
     * and "quote_grid_a" by the prefix; matching keys are dropped from the snapshot entirely
     * rather than redacted.
     */
    private fun isSensitiveRegistryKey(key: String): Boolean {
        val u = key.uppercase()
        if (u.contains("VAULT_BACKUP")) return true
        if (u.contains("PASSWORD") || u.contains("SECRET") || u.contains("TOKEN")) return true
        if (u.startsWith("QUOTE_GRID_")) return true
        return false
    }

    /**
     * Reports only whether a URL exists and its trimmed length, for example "  abc " gives
     * "present(redacted; chars=3)", so the link itself never reaches the email.
     */
    private fun redactHostedViewUrl(raw: String): String =
        raw.trim().let { s ->
            when {
                s.isEmpty() -> "(none)"
                else -> "present(redacted; chars=${s.length})"
            }
        }

    /**
     * Settings summary for support triage; also the first part of [buildFeedbackAppendix].
     */
    fun buildFeedbackSettingsSummary(
        appVersionLabel: String,
        deviceSummary: String,
        isDebugBuild: Boolean,
        basicOnlyBuild: Boolean,
    ): String {
        // The manager may be null; the helpers below receive it and fall back to placeholders or
        // empty data instead of failing.
        val rm = ClientManager.registryManager
        val sb = StringBuilder()
        sb.appendLine("--- DEVICE ---")
        sb.appendLine("APP_VERSION: $appVersionLabel")
        sb.appendLine("DEVICE: $deviceSummary")
        sb.appendLine("BUILD_DEBUG: $isDebugBuild")
        sb.appendLine("BASIC_ONLY_BUILD: $basicOnlyBuild")
        sb.appendLine("USER_TIER: ${EntitlementsHolder.get().userTier.name}")
        sb.appendLine("BASIC_ONLY_RUNTIME: ${EntitlementsHolder.get().basicOnlyEdition}")
        // Load notices are added only when non-blank, so a healthy load adds no line.
        rm?.lastClientLoadUserMessage?.trim()?.takeIf { it.isNotEmpty() }?.let { sb.appendLine("CLIENT_LOAD_NOTICE: $it") }
        rm?.lastQuoteLoadUserMessage?.trim()?.takeIf { it.isNotEmpty() }?.let { sb.appendLine("QUOTE_LOAD_NOTICE: $it") }
        sb.appendLine()
        sb.appendLine("--- DATA_COUNTS (aggregate only; no names, amounts, or line items) ---")
        sb.appendLine(feedbackDataCountLines(rm))
        sb.appendLine()
        sb.appendLine("--- PROFILE (operational only; no names, emails, phones, or addresses) ---")
        sb.appendLine(profileNonPiiLines())
        sb.appendLine()
        sb.appendLine("--- APP_CONFIG (registry toggles and setup flags) ---")
        sb.appendLine(registryUiToggleLines(rm))
        sb.appendLine(provisioningConfigurationLines(rm))
        sb.appendLine()
        sb.appendLine("--- TAX_DISCOUNT_KEYS (presence only; values not sent) ---")
        sb.appendLine(RegistryEditor.getSupportDiagnosticsFoundationSummary())
        // trimEnd drops the newline left by the last appendLine so callers can place the text
        // without a trailing blank line.
        return sb.toString().trimEnd()
    }

    /**
     * Registry scalars for deep support. Values are bounded and sensitive keys are redacted.
     */
    fun buildFeedbackExtendedAppendix(): String {
        val rm = ClientManager.registryManager
        val sb = StringBuilder()
        sb.appendLine("--- FOUNDATION_KEYS (tax/discount keys; values not sent, presence only) ---")
        sb.appendLine(RegistryEditor.getSupportDiagnosticsFoundationSummary())
        sb.appendLine()
        sb.appendLine("--- REGISTRY (non-blob keys; long or sensitive values omitted or truncated) ---")
        sb.appendLine(registryScalarSnapshot(rm))
        val raw = sb.toString()
        // For a 15,000-character snapshot this keeps characters 0 to 13,999 and appends the
        // marker; shorter text is returned unchanged.
        return if (raw.length <= MAX_APPENDIX_CHARS) raw
        else raw.take(MAX_APPENDIX_CHARS) + "\n… (truncated for email size)"
    }

    /**
     * Combined appendix (settings summary + extended appendix), capped at [MAX_APPENDIX_CHARS].
     */
    fun buildFeedbackAppendix(
        appVersionLabel: String,
        deviceSummary: String,
        isDebugBuild: Boolean,
        basicOnlyBuild: Boolean,
    ): String {
        // The summary is built first, so under truncation the device and settings sections survive
        // and the registry tail is what gets cut.
        val raw = buildString {
            appendLine(
                buildFeedbackSettingsSummary(
                    appVersionLabel = appVersionLabel,
                    deviceSummary = deviceSummary,
                    isDebugBuild = isDebugBuild,
                    basicOnlyBuild = basicOnlyBuild,
                ),
            )
            appendLine()
            append(buildFeedbackExtendedAppendix())
        }
        // The extended appendix was already capped on its own; this second cap limits the combined
        // text.
        return if (raw.length <= MAX_APPENDIX_CHARS) raw
        else raw.take(MAX_APPENDIX_CHARS) + "\n… (truncated for email size)"
    }

    private fun feedbackDataCountLines(rm: RegistryManager?): String {
        // Leads are part of this list, so clients_total counts leads too, while clients_active
        // excludes both leads and archived entries.
        val clients = ClientManager.getAllClients()
        val allQuotes = clients.flatMap { it.quotes }
        // Status is resolved through QuoteStatusRegistry, not read from the quote, and the quote
        // list is scanned once per QuoteStatus entry; every status gets a key, even with a zero
        // count.
        val statusCounts = QuoteStatus.entries.associateWith { st ->
            allQuotes.count { QuoteStatusRegistry.getQuoteStatus(it) == st }
        }
        // With a null manager, orEmpty turns these into empty lists and the vault count becomes 0,
        // so counts still print.
        val tasks = rm?.loadTasks().orEmpty()
        val expenses = rm?.loadExpenses().orEmpty()
        val catalogItems = rm?.loadItemCatalog().orEmpty()
        val vaultEntries = rm?.loadVault()?.size ?: 0
        val leads = clients.filter { it.isLead }
        val activeClients = clients.filter { !it.isLead && !it.isArchived }

        return buildList {
            add("clients_total: ${clients.size}")
            add("clients_active: ${activeClients.size}")
            add("clients_archived: ${clients.count { it.isArchived }}")
            add("leads_total: ${leads.size}")
            add("leads_archived: ${leads.count { it.leadStatus == LeadStatus.ARCHIVED }}")
            add("clients_with_at_least_one_quote: ${clients.count { it.quotes.isNotEmpty() }}")
            add("quotes_total: ${allQuotes.size}")
            add("quotes_archived: ${allQuotes.count { it.isArchived }}")
            add("quotes_with_invoice_sent_flag: ${allQuotes.count { it.invoiceSentAt != null }}")
            add("quotes_paid_flag: ${allQuotes.count { it.isPaid }}")
            add("quote_line_items_total: ${allQuotes.sumOf { it.items.size }}")
            add("client_assets_total: ${clients.sumOf { it.assets.size }}")
            add("job_photos_total: ${clients.sumOf { it.jobPhotos.size }}")
            add("tasks_total: ${tasks.size}")
            add("expenses_total: ${expenses.size}")
            add("catalog_items_total: ${catalogItems.size}")
            add("identity_vault_entries: $vaultEntries")
            QuoteStatus.entries.forEach { s ->
                add("quote_status_${s.name}: ${statusCounts[s] ?: 0}")
            }
        }.joinToString("\n")
    }

    /**
     * RegistrySettings is built over the same manager; the hosted-upload hint and URL come from
     * Nivo78DocHostRuntime, not from the registry.
     */
    private fun registryUiToggleLines(rm: RegistryManager?): String {
        if (rm == null) return "(registry unavailable)"
        val rs = RegistrySettings(rm)
        return listOf(
            "enableAssistedMode: ${rs.enableAssistedMode}",
            "showLockedPlanPreviews: ${rs.showLockedPlanPreviews}",
            "showArchivedClientsAndQuotes: ${rs.showArchivedClientsAndQuotes}",
            "bccUserOnOutboundComms: ${rs.bccUserOnOutboundComms}",
            "hostedQuoteEmailLinksEnabled: ${rs.hostedQuoteEmailLinksEnabled}",
            "hostedDocumentUploadConfigured: ${isNivo78HostedDocumentUploadConfigured()}",
            "lastHostedUploadFailureHint: ${Nivo78DocHostRuntime.lastHostedUploadFailureHint.ifBlank { "(none)" }}",
            "lastHostedViewUrl: ${redactHostedViewUrl(Nivo78DocHostRuntime.lastHostedViewUrl)}",
            "quickBooksExportsEnabled: ${rs.quickBooksExportsEnabled}",
        ).joinToString("\n")
    }

    private fun provisioningConfigurationLines(rm: RegistryManager?): String {
        // An empty string here still makes the caller's appendLine emit a blank line.
        if (rm == null) return ""
        // toBooleanStrictOrNull accepts only exact "true" or "false", so "TRUE", "yes" or a
        // missing key all yield the default false.
        fun boolFlag(key: String, def: Boolean = false): Boolean =
            rm.loadData(key)?.toBooleanStrictOrNull() ?: def
        // The flags are parsed differently: ST_SETUP_FINISHED needs exactly "true",
        // PROVISIONING_COMPLETE matches "true" in any case and is false when absent, and the legal
        // and pending-client lines report presence only, never the stored value.
        return listOf(
            "onboardingSetupComplete: ${rm.loadData("ST_SETUP_FINISHED") == "true"}",
            "provisioningComplete: ${rm.loadData("PROVISIONING_COMPLETE").equals("TRUE", ignoreCase = true)}",
            "legalAcceptanceRecorded: ${!rm.loadData("LEGAL_ACCEPTANCE_DISCLOSURE_VERSION").isNullOrBlank()}",
            "backupRestoreRequiresPassword: ${boolFlag("SEC_BACKUP_PASSWORD_REQUIRED")}",
            "vaultEncryptedAtRest: ${boolFlag("SEC_VAULT_ENCRYPTED")}",
            "masterPasswordLockEnabled: ${boolFlag("SEC_MASTER_PASSWORD_ENABLED")}",
            "masterPasswordDeferredReminder: ${rm.loadData("ST_MASTER_PASSWORD_DEFERRED") == "true"}",
            "firstPdfSharedRecorded: ${rm.loadData("ST_FIRST_PDF_SHARED") == "true"}",
            "pendingFirstQuoteClientIdSet: ${!rm.loadData("ST_PENDING_FIRST_QUOTE_CLIENT_ID").isNullOrBlank()}",
        ).joinToString("\n")
    }

    private fun profileNonPiiLines(): String {
        val p = ProfileManager.profile
        // Only settings, counts and show toggles are listed; keyword lists appear as sizes, and
        // appHome is a fixed literal rather than a profile read.
        return listOf(
            "currencyCode: ${p.currencyCode}",
            "dateDisplayStyle: ${p.dateDisplayStyle}",
            "appHome: Dashboard",
            "use24HourClock: ${p.use24HourClock}",
            "calendarWeekStartsOnMonday: ${p.calendarWeekStartsOnMonday}",
            "addScheduledJobsToDeviceCalendar: ${p.addScheduledJobsToDeviceCalendar}",
            "textSizePreset: ${p.textSizePreset}",
            "cashRoundToNearestNickel: ${p.cashRoundToNearestNickel}",
            "defaultQuotePricesIncludeSalesTax: ${p.defaultQuotePricesIncludeSalesTax}",
            "showCompletedTasks: ${p.showCompletedTasks}",
            "quoteValidityDays: ${p.quoteValidityDays}",
            "followUpDays: ${p.followUpDays}",
            "draftReminderDays: ${p.draftReminderDays}",
            "alarmPrepMinutes: ${p.alarmPrepMinutes}",
            "interimBufferMinutes: ${p.interimBufferMinutes}",
            "jobReminderMinutes: ${p.jobReminderMinutes}",
            "defaultJobDurationMinutes: ${p.defaultJobDurationMinutes}",
            "defaultTripMinutesEachWay: ${p.defaultTripMinutesEachWay}",
            "workDayStartMinutesFromMidnight: ${p.workDayStartMinutesFromMidnight}",
            "workDayEndMinutesFromMidnight: ${p.workDayEndMinutesFromMidnight}",
            "workDaysMask: ${p.workDays.joinToString(",")}",
            "mileageRate: ${p.mileageRate}",
            "taxRate(profile): ${p.taxRate}",
            "privacyKeywordsCount: ${p.privacyKeywords.size}",
            "calendarNonBlockingKeywordsCount: ${p.calendarNonBlockingKeywords.size}",
            "showBusinessNameOnDocuments: ${p.showBusinessNameOnDocuments}",
            "showOwnerNameOnDocuments: ${p.showOwnerNameOnDocuments}",
            "showTaxIdOnDocuments: ${p.showTaxIdOnDocuments}",
            "showAddressOnDocuments: ${p.showAddressOnDocuments}",
            "showEmailOnDocuments: ${p.showEmailOnDocuments}",
            "showPhoneOnDocuments: ${p.showPhoneOnDocuments}",
            "showWebsiteOnDocuments: ${p.showWebsiteOnDocuments}",
            "showLogoOnDocuments: ${p.showLogoOnDocuments}",
            "documentShowSalesTaxLine: ${p.documentShowSalesTaxLine}",
            "documentShowQuoteValidity: ${p.documentShowQuoteValidity}",
        ).joinToString("\n")
    }

    private fun registryScalarSnapshot(rm: RegistryManager?): String {
        if (rm == null) return "(registry unavailable)"
        // Any exception while reading the registry returns a placeholder straight from the catch
        // block, so a broken store cannot break the whole appendix.
        val all = try {
            rm.getAllData()
        } catch (e: Exception) {
            return "(registry snapshot failed)"
        }
        val lines = ArrayList<String>()
        // Sorting by key makes the output order the same between reports.
        for ((key, raw) in all.entries.sortedBy { it.key }) {
            val ku = key.uppercase()
            // Blob keys are compared in upper case, so a lower-case "client_registry" is skipped
            // as well.
            if (ku in registryBlobKeys) continue
            if (isSensitiveRegistryKey(key)) continue
            // Values that are not strings are reported by key only, and the loop moves on to the
            // next entry.
            val v = raw as? String ?: run {
                lines += "$key: <non-string>"
                continue
            }
            when {
                // Branch order matters: these named keys and any value over 400 characters give
                // presence and length only, before the allowlist is checked.
                key == "LOCAL_AUDIT_LOG_V1" ||
                    key == "SCHEDULE_OVERLAY_REMOVED_V1" -> {
                    lines += "$key: present(chars=${v.length})"
                }
                v.length > 400 -> {
                    lines += "$key: present(chars=${v.length})"
                }
                // Only exact allowlisted keys with values of at most 120 characters are shown
                // verbatim, for example APP_THEME "dark" prints "APP_THEME: dark", while a
                // 200-character allowlisted value prints "present(chars=200)".
                key in registryKeysAllowShortValue && v.length <= 120 -> {
                    lines += "$key: ${v.take(120)}"
                }
                else -> lines += "$key: present(chars=${v.length})"
            }
        }
        return lines.joinToString("\n")
    }
}
