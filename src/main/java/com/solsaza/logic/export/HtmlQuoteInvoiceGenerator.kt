package com.solsaza.logic.export

import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.buildDocumentPaymentSummaryLines
import com.solsaza.logic.financial.FinancialDocumentNumbers

/**
 * Builds [HtmlExportOptions] from the profile; payment summary lines are only included
 * for billing documents.
 */
fun buildHtmlExportOptionsFromProfile(
    profile: BusinessProfile,
    kind: CustomerEmailKind,
): HtmlExportOptions {
    return HtmlExportOptions(
        cashRoundToNearestNickel = profile.cashRoundToNearestNickel,
        documentFinePrint = profile.documentFinePrint.trim(),
        documentShowSalesTaxLine = profile.documentShowSalesTaxLine,
        documentShowQuoteValidity = profile.documentShowQuoteValidity,
        paymentSummaryLines = if (FinancialDocumentNumbers.isBillingDocument(kind)) {
            buildDocumentPaymentSummaryLines(profile)
        } else {
            emptyList()
        },
        pricesIncludeSalesTaxFootnote = null,
        quoteValidityDays = profile.quoteValidityDays,
    )
}
