package com.solsaza.logic.navigation

import com.solsaza.logic.billing.Quote

/**
 * Type-safe navigation routes.
 */
sealed class AppRoute {
    /**
     * Argument-free destinations are singleton objects, so each equals only itself; destinations
     * with arguments below are data classes compared by value.
     */
    object Onboarding      : AppRoute()
    object Dashboard       : AppRoute()
    object BusinessStatus  : AppRoute()
    object Today           : AppRoute()
    object SystemMap       : AppRoute()

    /**
     * Insights hub; entry point for the intelligence reports.
     */
    object ReportCenter    : AppRoute()

    /**
     * Opens the report viewer for a single [ReportType].
     */
    data class InsightReport(val reportType: ReportType) : AppRoute()

    object ItemCatalog     : AppRoute()

    object Expenses        : AppRoute()

    /**
     * Both filters may be true together; nothing here makes them exclusive. The defaults give the
     * unfiltered list, and two ClientList routes are equal whenever their flags match.
     */
    data class ClientList(
        val onlyWithQuotes: Boolean = false,
        val onlyLeads: Boolean = false,
    ) : AppRoute()

    /**
     * Equality includes fromQuotesTab and popRoute, so the same client opened from different
     * screens yields unequal routes; popRoute may itself nest further routes.
     */
    data class ClientDetail(
        val clientId: String,
        val fromQuotesTab: Boolean = false,
        val popRoute: AppRoute? = null,
    ) : AppRoute()

    object Diagnostics     : AppRoute()
    object Feedback        : AppRoute()

    object BetaFeedback    : AppRoute()

    object SupportCenter   : AppRoute()

    /**
     * Quote editor. [popRoute] is the route to return to on back;
     * [initialQuote] may be null when no quote is known yet.
     */
    data class QuoteEditor(
        val clientId: String,
        val initialQuote: com.solsaza.logic.billing.Quote?,
        val popRoute: AppRoute,
        /** Distinguishes editor instances for the same client/quote. */
        val editorInstanceKey: Long = 0L,
        /** Whether the editor starts with one starter line. */
        val seedStarterLine: Boolean = false,
    ) : AppRoute()

    /**
     * Schedule destination, optionally scoped to a client and focused on a quote or entry.
     */
    data class Schedule(
        val clientId: String? = null,
        val focusQuoteId: String? = null,
        val focusEntryId: Long = 0L,
        /** Optional explicit return target. */
        val popRoute: AppRoute? = null,
    ) : AppRoute()

    /**
     * Settings with optional pre-navigation to a sub-menu (e.g. DATA_MANAGEMENT).
     */
    data class Settings(val initialSubMenu: String? = null) : AppRoute()

    /**
     * Data manager; [exitRoute] is where back returns to.
     */
    data class DataManager(val exitRoute: AppRoute = AppRoute.Settings()) : AppRoute()

    /**
     * Identity vault; [exitRoute] defaults to the Settings data-management sub-menu.
     */
    data class IdentityVault(val exitRoute: AppRoute = AppRoute.Settings("DATA_MANAGEMENT")) : AppRoute()

    /**
     * Add a client. [asLead] = true adds the client as a lead.
     */
    data class AddClient(val asLead: Boolean = false) : AppRoute()
}
