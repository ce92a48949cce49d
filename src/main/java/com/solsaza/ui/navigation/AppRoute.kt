package com.solsaza.ui.navigation

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.navigation.ReportType

/**
 * Sealed, so a when over routes can cover every case. Data classes compare by field values, so two
 * routes with equal fields are equal.
 */
sealed class AppRoute {
    object Today : AppRoute()
    object BusinessStatus : AppRoute()
    data class Schedule(
        val clientId: String? = null,
        val focusQuoteId: String? = null,
        val focusEntryId: Long = 0L
    ) : AppRoute()
    data class ClientList(val onlyWithQuotes: Boolean = false, val onlyLeads: Boolean = false) : AppRoute()
    data class InsightReport(val reportType: ReportType) : AppRoute()
    object ReportCenter : AppRoute()
    data class AddClient(val asLead: Boolean = false) : AppRoute()
    object Dashboard : AppRoute()
    object Expenses : AppRoute()
    object ItemCatalog : AppRoute()
    data class Settings(val initialSubMenu: String? = null) : AppRoute()
    data class DataManager(val exitRoute: AppRoute = Settings()) : AppRoute()
    /**
     * The default exit reopens Settings on the "DATA_MANAGEMENT" submenu, while DataManager's
     * default exit opens Settings with no submenu.
     */
    data class IdentityVault(val exitRoute: AppRoute = Settings("DATA_MANAGEMENT")) : AppRoute()
    object Onboarding : AppRoute()
    object SystemMap : AppRoute()
    object Diagnostics : AppRoute()
    object BetaFeedback : AppRoute()
    object SupportCenter : AppRoute()
    object Feedback : AppRoute()
    data class ClientDetail(
        val clientId: String,
        val fromQuotesTab: Boolean = false,
        // Ruta a la que se debe volver cuando se hace "volver atrás" desde esta pantalla.
        // null = sin ruta de retorno explícita.
        val popRoute: AppRoute? = null
    ) : AppRoute()
    data class QuoteEditor(
        val clientId: String,
        val initialQuote: Quote?,
        // Ruta exacta a la que se debe volver al cerrar el editor.
        val popRoute: AppRoute,
        // Clave que distingue aperturas del editor con los mismos datos.
        val editorInstanceKey: Long = 0L
    ) : AppRoute()
}
