package com.welbelix.solsaza.ui.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welbelix.solsaza.ui.MoneyFormat
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.PartialPaymentLogic
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.financial.FinancialDocumentNumbers

// Lays out the bill-to block and the document meta columns of the invoice header row.
@Composable
private fun BillToAndMetaRow(
    modifier: Modifier = Modifier,
    profile: BusinessProfile,
    quote: Quote,
    documentKind: CustomerEmailKind,
    docWordUpper: String,
    client: BusinessClient?,
) {
    // Every field below reads from billing, which is the quote with the client's profile snapshot
    // applied when a client is given; it falls back to the plain quote when there is no client or
    // the snapshot returns null.
    val billing = client?.let { quote.withClientProfileSnapshot(it) ?: quote } ?: quote

    // Only paid invoices and receipts get a presentation. Unpaid invoices and quotes stay null, so
    // they show no detail lines and no paid box.
    val invoicePresentation = when (documentKind) {
        CustomerEmailKind.INVOICE ->
            if (billing.isPaid)
                PartialPaymentLogic.invoicePresentationForDocument(
                    billing,
                    formatFriendlyDateFromIso(billing.date),
                    { amtIso -> MoneyFormat.format(amtIso) },
                ) { iso -> formatFriendlyDateFromIso(iso) }
            else
                null
        CustomerEmailKind.RECEIPT -> {
            // When there is no receipt date, this falls back to the quote date. The header at line
            // 129 uses the same fallback so both dates agree.
            val receiptDateDoc = formatFriendlyDateFromIso(
                FinancialDocumentNumbers.receiptDateIso(billing) ?: billing.date
            )
            PartialPaymentLogic.receiptPresentationForDocument(
                billing,
                receiptDateDoc,
                { amtIso -> MoneyFormat.format(amtIso) },
            ) { iso -> formatFriendlyDateFromIso(iso) }
        }
        CustomerEmailKind.QUOTE -> null
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Both columns take equal halves of the row. The 12dp end and start paddings together
        // leave a 24dp gap between them.
        Column(
            modifier = Modifier
                .weight(0.5f)
                .padding(end = 12.dp),
        ) {
            Text(
                "Bill to",
                color = DocColors.slate500,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
            )
            Spacer(Modifier.height(6.dp))
            // A contact name takes priority over the client name. "Customer" appears only when
            // both are blank.
            val contactLabel = when {
                billing.clientContactName.isNotBlank() -> billing.clientContactName
                billing.clientName.isBlank() -> "Customer"
                else -> billing.clientName
            }
            Text(
                contactLabel,
                color = DocColors.slate900,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // With no client, address, phone and email all show. The show-on-quotes flags apply
            // only when a client is given.
            if ((client == null || client.showAddressOnQuotes) && billing.address.isNotBlank()) {
                // Each address line is trimmed and blank lines are dropped, so stray newlines add
                // no empty rows.
                billing.address.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                    Spacer(Modifier.height(4.dp))
                    Text(line, color = DocColors.slate600, fontSize = 12.sp)
                }
            }
            if ((client == null || client.showPhoneOnQuotes) && billing.clientPhone.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(PhoneNumberFormat.formatNanp(billing.clientPhone), color = DocColors.slate600, fontSize = 12.sp)
            }
            if ((client == null || client.showEmailOnQuotes) && billing.clientEmail.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(billing.clientEmail.trim(), color = DocColors.slate600, fontSize = 13.sp)
            }
        }
        Column(
            modifier = Modifier
                .weight(0.5f)
                .padding(start = 12.dp),
            horizontalAlignment = Alignment.End,
        ) {
            Column(
                modifier = Modifier.padding(top = 4.dp),
                horizontalAlignment = Alignment.End,
            ) {
                MetaLabeledValue(
                    "$docWordUpper #",
                    FinancialDocumentNumbers.displayNumber(billing, documentKind),
                    valueBold = true,
                )
                val dateHeading = when (documentKind) {
                    CustomerEmailKind.INVOICE -> "Invoice date"
                    CustomerEmailKind.QUOTE -> "Quote date"
                    CustomerEmailKind.RECEIPT -> "Receipt date"
                }
                val headerDateIso = when (documentKind) {
                    CustomerEmailKind.RECEIPT -> FinancialDocumentNumbers.receiptDateIso(billing) ?: billing.date
                    else -> billing.date
                }
                MetaLabeledValue(dateHeading, formatFriendlyDateFromIso(headerDateIso), valueBold = false)
                // The due date shows only while an invoice is unpaid. Paid invoices show the
                // presentation's detail lines instead.
                if (documentKind == CustomerEmailKind.INVOICE && !billing.isPaid) {
                    MetaLabeledValue(
                        "Payment due",
                        paymentDueDisplay(billing.date, billing.paymentTerms),
                        valueBold = false,
                    )
                }
                invoicePresentation?.docDetailLines?.forEach { line ->
                    MetaLabeledValue(line.label.trim(), line.value, valueBold = false)
                }
            }
            when (documentKind) {
                CustomerEmailKind.INVOICE -> {
                    if (!billing.isPaid) {
                        Spacer(Modifier.height(10.dp))
                        AmountDueBox(MoneyFormat.format(billing.grandTotal))
                    } else if (invoicePresentation != null) {
                        Spacer(Modifier.height(10.dp))
                        AmountPaidBox(MoneyFormat.format(billing.amountReceived))
                    }
                }
                CustomerEmailKind.RECEIPT -> {
                    Spacer(Modifier.height(10.dp))
                    AmountPaidBox(MoneyFormat.format(billing.amountReceived))
                }
                CustomerEmailKind.QUOTE -> Unit
            }
        }
    }
}
