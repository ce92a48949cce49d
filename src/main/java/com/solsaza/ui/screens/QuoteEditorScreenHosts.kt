package com.solsaza.ui.screens

import androidx.compose.runtime.Composable
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.PdfService
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.QuoteEmailHandoffOutcome

/**
 * Shell and device-bound hooks for the quote editor screen. Every field has an inert default,
 * so callers override only what they need.
 */
data class QuoteEditorScreenHosts(
    val secureWindow: @Composable () -> Unit = {},
    val softInputNothingEffect: @Composable () -> Unit = {},
    val systemBackHandler: @Composable (enabled: Boolean, onBack: () -> Unit) -> Unit = { _, _ -> },
    val createPdfService: () -> PdfService = { PdfService(Unit) },
    val isLandscape: () -> Boolean = { false },
    val printQuoteOrInvoice: suspend (Quote, BusinessClient, String, CustomerEmailKind) -> Boolean =
        { _, _, _, _ -> false },
    val deliverBillingQuoteByEmail: suspend (Quote, BusinessClient, String, String, String) -> QuoteEmailHandoffOutcome =
        { _, _, _, _, _ -> QuoteEmailHandoffOutcome.Failed },
    val deliverInvoiceByEmail: suspend (Quote, BusinessClient, String, String) -> QuoteEmailHandoffOutcome =
        { _, _, _, _ -> QuoteEmailHandoffOutcome.Failed },
    val deliverReceiptByEmail: suspend (Quote, BusinessClient, String, String) -> QuoteEmailHandoffOutcome =
        { _, _, _, _ -> QuoteEmailHandoffOutcome.Failed },
    val sendSms: (String, String) -> Unit = { _, _ -> },
    val jobPhotoStrip: @Composable (BusinessClient, String, onAttach: () -> Unit) -> Unit = { _, _, _ -> },
    val afterQuoteJobUnscheduled: (jobId: String?, clientId: String) -> Unit = { _, _ -> },
    val arChasePaymentSms: (Quote, BusinessClient) -> Unit = { _, _ -> },
    val arChasePaymentEmail: (Quote, BusinessClient) -> Unit = { _, _ -> },
)
