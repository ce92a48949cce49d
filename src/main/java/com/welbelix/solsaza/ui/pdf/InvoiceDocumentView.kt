/*
 * Builds one customer document (an invoice, receipt or quote) as a single fixed-width Compose
 * column on a white background. The public composable picks a title word from the document kind
 * and stacks private blocks from top to bottom: header, bill-to and meta row, line items, totals,
 * then payment, validity and terms text and an optional fine-print footer. Every block reads only
 * from the passed BusinessProfile, Quote, optional BusinessClient and logo, and no state is kept
 * between compositions. The plain functions at the bottom turn ISO dates, quantities, discount
 * names and payment-term codes into display text for several of the blocks.
 */
package com.welbelix.solsaza.ui.pdf

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileTextFormat
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.DiscountType
import com.solsaza.logic.billing.PartialPaymentLogic
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.buildDocumentPaymentSummaryLines
import com.solsaza.logic.export.DocumentQuoteValidity
import com.solsaza.logic.financial.FinancialDocumentNumbers
import com.welbelix.solsaza.ui.MoneyFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * Entry point for rendering. The document kind decides the title word, which date and amount boxes
 * the meta row shows, whether payment methods or quote validity appear, and the noun used in the
 * payment-terms sentence. The logo is drawn only when the profile also allows it. The client, when
 * given, both supplies a billing snapshot and applies its own per-field visibility toggles.
 */
@Composable
fun InvoiceDocumentView(
    profile: BusinessProfile,
    quote: Quote,
    logo: Bitmap? = null,
    documentKind: CustomerEmailKind = CustomerEmailKind.INVOICE,
    client: BusinessClient? = null,
) {
    // The when is used as an expression over the enum, so it must be exhaustive. Adding a new
    // CustomerEmailKind fails compilation here and in the other kind switches below until each one
    // handles it.
    val docWord = when (documentKind) {
        CustomerEmailKind.INVOICE -> "Invoice"
        CustomerEmailKind.RECEIPT -> "Receipt"
        CustomerEmailKind.QUOTE -> "Quote"
    }
    // The uppercasing uses a fixed locale so the title does not depend on the device. Under a
    // Turkish default locale, "Invoice" would otherwise become "İNVOİCE" with dotted capitals.
    val docWordUpper = docWord.uppercase(Locale.US)

    // With 24 dp padding on each side, the children get 547 dp of the 595 dp width. There is no
    // top padding, so the header starts at the very top edge.
    Column(
        modifier = Modifier
            .width(595.dp)
            .background(Color.White)
            .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        DocumentHeader(
            profile = profile,
            logo = logo,
            docWordUpper = docWordUpper,
        )

        // The 12 dp vertical padding puts space above and below the 1 dp line, separating the
        // header from the bill-to row.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 12.dp),
            thickness = 1.dp,
            color = DocColors.border,
        )

        // ── Section 2: Bill-To + Meta ─────────────────────────────────────────────
        BillToAndMetaRow(
            modifier = Modifier.offset(y = (-15).dp),
            profile = profile,
            quote = quote,
            documentKind = documentKind,
            docWordUpper = docWordUpper,
            client = client,
        )

        // The bill-to row above is shifted up 15 dp with offset. Offset moves only where the row
        // is drawn, not its measured slot, so this 24 dp gap is counted from the unshifted
        // position and looks like about 39 dp on the page.
        Spacer(Modifier.height(24.dp))

        // ── Section 3: Line Items Table ───────────────────────────────────────────
        LineItemsTable(quote = quote)

        // This small gap keeps the totals close under the last item row, so they read as part of
        // the table.
        Spacer(Modifier.height(10.dp))

        // Totals
        TotalsRow(
            profile = profile,
            quote = quote,
        )

        Spacer(Modifier.height(12.dp))

        // ── Section 4: Payment + Terms Blocks ─────────────────────────────────────
        if (documentKind == CustomerEmailKind.INVOICE) {
            // Payment methods appear only on invoices. Receipts and quotes skip the block, but the
            // 16 dp spacer after it is still added for every kind.
            PaymentMethodsBlock(
                profile = profile,
            )
        }

        Spacer(Modifier.height(16.dp))

        // The validity notes need both a quote document and the profile switch. Invoices and
        // receipts never show them, whatever the switch says.
        if (documentKind == CustomerEmailKind.QUOTE && profile.documentShowQuoteValidity) {
            QuoteValidityNotesBlock(
                quote = quote,
                profile = profile,
            )
            Spacer(Modifier.height(12.dp))
        }

        // Payment terms are shown for every document kind. Only the noun inside the sentence
        // changes with the kind.
        PaymentTermsBlock(
            quote = quote,
            documentKind = documentKind,
        )

        // The note is added whenever the quote's configuration marks prices as tax-inclusive. This
        // does not depend on whether the sales tax row in the totals is shown.
        if (quote.config.pricesIncludeSalesTax) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Tax-inclusive: taxable line totals include tax; the sales tax line is the estimated tax portion of those amounts.",
                color = DocColors.slate400,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }

        // ── Section 5: Footer Note ────────────────────────────────────────────────
        val footerText = profile.documentFinePrint.trim()
        // Fine print is trimmed first, so text made only of whitespace is dropped together with
        // its 32 dp spacer.
        if (footerText.isNotEmpty()) {
            Spacer(Modifier.height(32.dp))
            Text(
                text = footerText,
                modifier = Modifier.fillMaxWidth(),
                color = DocColors.slate500,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
        }

        // The closing divider is always drawn, whether or not a footer is present.
        HorizontalDivider(modifier = Modifier.padding(top = 16.dp), thickness = 1.dp, color = DocColors.border)
    }
}

/**
 * The formatter is shared by every date helper in this file and is immutable, so one instance can
 * serve all calls. It prints an abbreviated month, the day without zero padding and a four-digit
 * year, always in US English.
 */
private val friendlyDateFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

// Document header: the logo, the business name and license line, the address
// block and the contact lines.
@Composable
private fun DocumentHeader(
    profile: BusinessProfile,
    logo: Bitmap?,
    docWordUpper: String,
) {
    // The trimmed phone goes through formatNanp. If that returns blank, the trimmed raw text is
    // shown instead, so a number that cannot be formatted still appears.
    val bizPhone = run {
        val t = profile.phone.trim()
        val f = PhoneNumberFormat.formatNanp(t)
        f.ifBlank { t }
    }
    val bizEmail = profile.email.trim()
    // Lowercasing with Locale.ROOT keeps the website text the same on any device locale.
    val bizWebsite = profile.website.trim().lowercase(Locale.ROOT)
    val streetLine = profile.street.trim()
    val street2Line = profile.street2.trim()
    // The combined city, state, zip and country line comes from the profile as is. Unlike the
    // street lines, it is not trimmed here.
    val cityStateZipLine = profile.documentCityStateZipCountryLine
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Left column = logo.
        Box(
            modifier = Modifier
                .weight(1f)
                // Cap the logo area height.
                .heightIn(max = 100.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // When the toggle is off or there is no bitmap, the Box stays empty but keeps its
            // weight. The title column therefore always holds the right half of the row.
            if (profile.showLogoOnDocuments && logo != null) {
                // Modifier.size is clamped by the parent's constraints. The requested 420 dp width
                // shrinks to the half-row column (about 273 dp of the 547 dp content width), and
                // Fit keeps the bitmap's aspect ratio inside that area.
                Image(
                    bitmap = logo.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(
                        width = 420.dp,
                        height = 100.dp,
                    ),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        // Right column = document title + optional business/address/contact block
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            // Align every block in the info lines to the trailing edge.
            horizontalAlignment = Alignment.End,
        ) {
            // The uppercased kind word is the only header element that is always present, so an
            // empty profile still gets a titled page.
            Text(
                text = docWordUpper,
                color = DocColors.slate900,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
            )
            // The license number appears in one of two forms. With the name toggle on, it is
            // appended to the bold name line. With the name toggle off, it appears alone in
            // smaller, lighter text.
            if (profile.showBusinessNameOnDocuments) {
                val businessDisplay = businessDisplayNameForDocuments(profile)
                // If the display name is blank, this whole branch draws nothing, including the
                // license number. The license-only branch below runs only when the name toggle
                // itself is off.
                if (businessDisplay.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // With a license, the line reads as the display name, then "NO#", then the
                    // trimmed license number, all in one bold line.
                    val nameLine =
                        if (profile.showLicenseOnDocuments && profile.licenseNumber.isNotBlank()) {
                            "$businessDisplay NO# ${profile.licenseNumber.trim()}"
                        } else {
                            businessDisplay
                        }
                    Text(
                        text = nameLine,
                        color = DocColors.slate900,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        // Force trailing alignment for business / address block.
                        textAlign = TextAlign.End,
                    )
                }
            } else if (profile.showLicenseOnDocuments && profile.licenseNumber.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "NO# ${profile.licenseNumber.trim()}",
                    color = DocColors.slate400,
                    fontSize = 11.sp,
                    textAlign = TextAlign.End,
                )
            }
            // Address is toggled independently of the business name.
            if (profile.showAddressOnDocuments &&
                (streetLine.isNotBlank() || street2Line.isNotBlank() || cityStateZipLine.isNotBlank())
            ) {
                // The address block appears only when its toggle is on and at least one of the
                // three lines has text. This avoids a spacer with nothing below it.
                Spacer(modifier = Modifier.height(6.dp))
                // Cap the address block width.
                Column(
                    modifier = Modifier.widthIn(
                        max = 280.dp,
                    ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End,
                ) {
                    // Each address line is optional. The 2 dp spacers that follow are inserted
                    // only when an earlier line was actually drawn, so the block never starts with
                    // a gap.
                    if (streetLine.isNotBlank()) {
                        Text(
                            text = streetLine,
                            color = DocColors.slate500,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 17.sp,
                        )
                    }
                    if (street2Line.isNotBlank()) {
                        if (streetLine.isNotBlank()) Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = street2Line,
                            color = DocColors.slate500,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 17.sp,
                        )
                    }
                    if (cityStateZipLine.isNotBlank()) {
                        // A gap before the city line is needed when either street line is present,
                        // because either one may be the line directly above.
                        if (streetLine.isNotBlank() || street2Line.isNotBlank()) Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = cityStateZipLine,
                            color = DocColors.slate500,
                            fontSize = 12.sp,
                            textAlign = TextAlign.End,
                            lineHeight = 17.sp,
                        )
                    }
                }
            }
            // The check uses bizPhone, which already holds the fallback text. A phone that
            // formatNanp cannot format is still shown.
            if (profile.showPhoneOnDocuments && bizPhone.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = bizPhone,
                    color = DocColors.slate500,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                )
            }
            // Email and website have no formatting step beyond trimming, and website also beyond
            // lowercasing. They are shown exactly as stored.
            if (profile.showEmailOnDocuments && bizEmail.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = bizEmail,
                    color = DocColors.slate500,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                )
            }
            if (profile.showWebsiteOnDocuments && bizWebsite.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = bizWebsite,
                    color = DocColors.slate500,
                    fontSize = 12.sp,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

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
    // With a client, the quote is merged with that client's profile snapshot. If the merge returns
    // null, or there is no client, the original quote is used. Every field read below goes through
    // this billing value.
    val billing = client?.let { quote.withClientProfileSnapshot(it) ?: quote } ?: quote

    // A presentation is built only for paid invoices and for receipts. Unpaid invoices and quotes
    // get null, which later suppresses detail lines and, for paid invoices, the amount-paid box.
    val invoicePresentation = when (documentKind) {
        CustomerEmailKind.INVOICE ->
            if (billing.isPaid)
                // The helper receives the invoice date already formatted, plus two callbacks. The
                // first formats money amounts and the trailing lambda formats ISO dates, so both
                // use the same money and date styles as the rest of the page.
                PartialPaymentLogic.invoicePresentationForDocument(
                    billing,
                    formatFriendlyDateFromIso(billing.date),
                    { amtIso -> MoneyFormat.format(amtIso) },
                ) { iso -> formatFriendlyDateFromIso(iso) }
            else
                null
        CustomerEmailKind.RECEIPT -> {
            // The receipt uses its own receipt date when FinancialDocumentNumbers provides one.
            // Otherwise it falls back to the quote date, the same rule used for the header date
            // below.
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
        // The two columns split the row equally. The 12 dp inner padding on each side gives a 24
        // dp gutter between the bill-to text and the meta block.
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
            // The precedence is the contact name, then the client name, then the word "Customer"
            // when both are blank.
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
            // The client-level toggles apply only when a client object was passed. With a null
            // client, every non-blank address, phone and email field is shown.
            if ((client == null || client.showAddressOnQuotes) && billing.address.isNotBlank()) {
                // The address is split on line breaks, and each line is trimmed. Empty lines are
                // dropped, so "line one\n\n  line two " produces two rows, each preceded by a 4 dp
                // gap.
                billing.address.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                    Spacer(Modifier.height(4.dp))
                    Text(line, color = DocColors.slate600, fontSize = 12.sp)
                }
            }
            if ((client == null || client.showPhoneOnQuotes) && billing.clientPhone.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                // The client phone is passed straight through formatNanp, with no fallback to the
                // raw number like the header uses. Whatever that call returns is what appears.
                Text(PhoneNumberFormat.formatNanp(billing.clientPhone), color = DocColors.slate600, fontSize = 12.sp)
            }
            if ((client == null || client.showEmailOnQuotes) && billing.clientEmail.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(billing.clientEmail.trim(), color = DocColors.slate600, fontSize = 13.sp)
            }
        }
        // The right column aligns to the end. The meta rows and the amount box then line up
        // against the page's right margin.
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
                // The label repeats the uppercased title, for example "INVOICE #". The number
                // shown comes from FinancialDocumentNumbers for this document kind.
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
                // This keeps the receipt's header date consistent with the date passed into the
                // receipt presentation above.
                val headerDateIso = when (documentKind) {
                    CustomerEmailKind.RECEIPT -> FinancialDocumentNumbers.receiptDateIso(billing) ?: billing.date
                    else -> billing.date
                }
                MetaLabeledValue(dateHeading, formatFriendlyDateFromIso(headerDateIso), valueBold = false)
                // A due date is shown only while an invoice is unpaid. Paid invoices list their
                // payment details through the presentation lines instead.
                if (documentKind == CustomerEmailKind.INVOICE && !billing.isPaid) {
                    MetaLabeledValue(
                        "Payment due",
                        paymentDueDisplay(billing.date, billing.paymentTerms),
                        valueBold = false,
                    )
                }
                // Extra label and value pairs come from the payment presentation, with labels
                // trimmed. This draws nothing when the presentation is null.
                invoicePresentation?.docDetailLines?.forEach { line ->
                    MetaLabeledValue(line.label.trim(), line.value, valueBold = false)
                }
            }
            // Unpaid invoices show the grand total as the amount due. Paid invoices show the
            // amount received only when a presentation was built. Receipts always show the amount
            // received, and quotes show no box.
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

/**
 * Draws one right-aligned meta row: a muted label, an 8 dp gap, then the value, which is semi-bold
 * only when valueBold is set. Full width with End arrangement makes consecutive rows line up on
 * their right edge.
 */
@Composable
private fun MetaLabeledValue(
    label: String,
    value: String,
    valueBold: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = DocColors.slate500,
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = value,
            color = DocColors.slate900,
            fontSize = 12.sp,
            fontWeight = if (valueBold) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Uses the same box styling as AmountDueBox but a different caption. The amount arrives already
 * formatted by the caller, and the "USD" caption is fixed whatever MoneyFormat produces.
 */
@Composable
private fun AmountPaidBox(amountText: String) {
    Box(
        modifier = Modifier
            .background(DocColors.amountBoxBg, RoundedCornerShape(2.dp))
            .border(1.dp, DocColors.border, RoundedCornerShape(2.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            Text(
                text = "Amount paid (USD)",
                color = DocColors.slate500,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = amountText,
                color = DocColors.slate900,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// Draws the bordered box holding the amount-due label and the amount text.
@Composable
private fun AmountDueBox(amountText: String) {
    Box(
        modifier = Modifier
            .background(color = DocColors.amountBoxBg, shape = RoundedCornerShape(2.dp))
            .border(
                width = 1.dp,
                color = DocColors.border,
                shape = RoundedCornerShape(2.dp),
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The column aligns its content to the end, so a caption longer than the amount pushes the
        // amount to the box's right edge.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = "Amount due (USD)",
                color = DocColors.slate500,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = amountText,
                color = DocColors.slate900,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// The line items table: a header row, then one row per billed item,
// with a divider between consecutive items.
@Composable
private fun LineItemsTable(quote: Quote) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The header cells use fixed widths of 56, 72 and 72 dp, matching the item rows below
        // exactly. Changing one without the other misaligns the columns. Inside the 547 dp content
        // width with 14 dp side padding, the Items column gets the remaining 319 dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DocColors.headerBlue)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Items", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp, modifier = Modifier.weight(1f))
            Text("Qty", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp, textAlign = TextAlign.Center, modifier = Modifier.width(56.dp))
            Text("Price", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp, textAlign = TextAlign.End, modifier = Modifier.width(72.dp))
            Text("Amount", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.4.sp, textAlign = TextAlign.End, modifier = Modifier.width(72.dp))
        }
        // The index is kept only to decide whether a divider follows this row.
        quote.items.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The nested Row lets the "(T)" taxable marker sit beside the description. The
                // description's weight takes whatever width the marker leaves in the flexible
                // Items column.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                    LineItemDescriptionCell(
                        modifier = Modifier.weight(1f),
                        description = item.description,
                    )
                    if (item.isTaxable) {
                        Spacer(Modifier.width(4.dp))
                        Text("(T)", color = DocColors.slate400, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Text(formatQuantity(item.quantity), color = DocColors.slate700, fontSize = 14.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.width(56.dp))
                // Price and amount show item.unitPrice and item.subtotal directly. The row does
                // not compute them from quantity.
                Text(MoneyFormat.format(item.unitPrice), color = DocColors.slate700, fontSize = 14.sp,
                    textAlign = TextAlign.End, modifier = Modifier.width(72.dp))
                Text(
                    MoneyFormat.format(item.subtotal),
                    color = DocColors.slate900,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(72.dp),
                )
            }
            // Dividers go only between items, not after the last one. An empty item list leaves
            // only the header bar.
            if (index < quote.items.lastIndex) {
                HorizontalDivider(thickness = 1.dp, color = DocColors.border)
            }
        }
    }
}

/**
 * Renders one description cell. A blank description becomes the placeholder "Item" in light,
 * normal-weight text. Otherwise the text before the first newline is a bold title and the rest is
 * a smaller detail line.
 */
@Composable
private fun LineItemDescriptionCell(
    modifier: Modifier = Modifier,
    description: String,
) {
    val raw = description.trim()
    val title = if (raw.isBlank()) "Item" else raw
    val isPlaceholder = raw.isBlank()
    // Because raw is trimmed, a real description never starts with a newline. nl is therefore
    // either -1 (single line) or greater than zero, and the placeholder never contains one.
    val nl = title.indexOf('\n')
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the first newline splits the text. For "Repair\n  new valve\nlabor", the title is
        // "Repair" and the detail keeps "new valve\nlabor" as two lines after trimming.
        if (nl > 0) {
            Text(
                text = title.substring(0, nl).trim(),
                color = DocColors.slate900,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = title.substring(nl + 1).trim(),
                color = DocColors.slate600,
                fontSize = 13.sp,
                lineHeight = 16.sp,
            )
        } else {
            Text(
                text = title,
                color = if (isPlaceholder) DocColors.slate400 else DocColors.slate900,
                fontSize = 14.sp,
                fontWeight = if (isPlaceholder) FontWeight.Normal else FontWeight.Bold,
            )
        }
    }
}

/**
 * Pushes the totals to the right edge and caps them at 320 dp. The label-amount rows inside then
 * spread only across that narrower width.
 */
@Composable
private fun TotalsRow(
    profile: BusinessProfile,
    quote: Quote,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 320.dp),
            horizontalAlignment = Alignment.End,
        ) {
            TotalsStack(profile, quote)
        }
    }
}

// The totals block of the invoice: subtotal, optional discount, optional sales tax,
// total and amount due rows.
@Composable
private fun TotalsStack(profile: BusinessProfile, quote: Quote) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Subtotal", color = DocColors.slate600, fontSize = 13.sp)
        // The subtotal shows rawSubtotal, the value before the discount and tax rows that follow.
        Text(MoneyFormat.format(quote.rawSubtotal), color = DocColors.slate900, fontSize = 13.sp)
    }
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 6.dp),
        thickness = 1.dp,
        color = DocColors.border,
    )
    // The discount row appears for every type except NONE. Its amount is printed with a leading
    // minus sign, and the label names the type in title case.
    if (quote.discountType != DiscountType.NONE) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "Discount (${humanizeDiscountType(quote.discountType)})",
                color = DocColors.discountGreen,
                fontSize = 13.sp,
            )
            Text(
                "-${MoneyFormat.format(quote.discountAmount)}",
                color = DocColors.discountGreen,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 6.dp),
            thickness = 1.dp,
            color = DocColors.border,
        )
    }
    // The tax row is controlled only by the profile switch, not by whether the rate or the tax
    // amount is zero.
    if (profile.documentShowSalesTaxLine) {
        val ratePct = quote.config.salesTaxRate * 100.0
        // Multiplying can leave float noise. A rate of 0.07 becomes 7.000000000000001, fails the
        // whole-number test and goes through rounding to 7.0, which is then trimmed to "7". A rate
        // of 0.0825 ends up as "8.25".
        val formattedRate = if (ratePct % 1.0 == 0.0) {
            ratePct.toInt().toString()
        } else {
            // Round to two decimals; drop a trailing ".0" when the rounding lands on a whole number.
            val rounded = (ratePct * 100).let { Math.round(it) / 100.0 }
            val s = rounded.toString()
            if (s.endsWith(".0")) s.dropLast(2) else s
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Sales tax ($formattedRate%)", color = DocColors.slate600, fontSize = 13.sp)
            // The amount comes from quote.totalSalesTax, not from the displayed rate. Rounding in
            // the label has no effect on it.
            Text(MoneyFormat.format(quote.totalSalesTax), color = DocColors.slate900, fontSize = 13.sp)
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 6.dp),
            thickness = 1.dp,
            color = DocColors.border,
        )
    }

    Spacer(Modifier.height(4.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text("Total", color = DocColors.slate900, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            MoneyFormat.format(quote.grandTotal),
            color = DocColors.slate900,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    Spacer(Modifier.height(8.dp))
    // This row always repeats grandTotal, whatever the document kind or any amount already
    // received.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "Amount due (USD)",
            color = DocColors.slate500,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp,
        )
        Text(
            MoneyFormat.format(quote.grandTotal),
            color = DocColors.slate900,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun QuoteValidityNotesBlock(
    quote: Quote,
    profile: BusinessProfile
) {
    // The whole validity sentence is built by DocumentQuoteValidity from the quote's date and
    // timestamp and the profile's validity days and date style. This block only adds a caption.
    val d = DocumentQuoteValidity.validitySummaryLine(
        quote.date,
        quote.dateTimestamp,
        profile.quoteValidityDays,
        profile.dateDisplayStyle
    )
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Quote validity",
            color = DocColors.slate500,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )
        Spacer(Modifier.height(6.dp))
        Text(d, color = DocColors.slate600, fontSize = 12.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun PaymentTermsBlock(
    quote: Quote,
    documentKind: CustomerEmailKind
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Payment terms",
            color = DocColors.slate500,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )
        Spacer(Modifier.height(6.dp))
        // The sentence depends on the payment-terms code and the document kind, so the same terms
        // read differently on a quote and on an invoice.
        val line = paymentTermsLongForm(quote, documentKind)
        Text(line, color = DocColors.slate600, fontSize = 12.sp, lineHeight = 19.sp)
    }
}

/**
 * Precedence is the title-cased business name when its toggle is on and it has text, then the
 * title-cased owner name. The result is empty when both are blank, which the header treats as
 * "show nothing".
 */
private fun businessDisplayNameForDocuments(profile: BusinessProfile): String {
    return when {
        profile.showBusinessNameOnDocuments && profile.businessName.isNotBlank() -> {
            ProfileTextFormat.titleCaseWords(profile.businessName)
        }
        profile.ownerName.isNotBlank() -> ProfileTextFormat.titleCaseWords(profile.ownerName)
        else -> ""
    }
}

/**
 * Turns the enum name into words. A constant such as SOME_TYPE becomes "Some Type": underscores
 * turn into spaces, the text is lowercased, empty pieces are dropped and each word is capitalized.
 */
private fun humanizeDiscountType(dt: DiscountType): String {
    return dt.name
        .replace('_', ' ')
        .lowercase(Locale.ROOT)
        .split(' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { w ->
            if (w.isNotEmpty()) w[0].titlecaseChar() + w.substring(1) else w
        }
}

// Whole numbers are shown without a fractional part.
private fun formatQuantity(quantity: Double): String {
    // The abs is needed because % keeps the sign of the dividend, so -2.5 % 1.0 is -0.5. Within
    // the 1e-6 tolerance, 3.0000001 prints "3", while 2.5, and also 2.9999999, print their full
    // double text.
    return if (abs(quantity % 1.0) < 1e-6) quantity.toInt().toString() else quantity.toString()
}

/**
 * Blank input becomes an em dash. Input that LocalDate.parse rejects, such as a value with a time
 * part, is returned trimmed but otherwise unchanged. Only a plain ISO year-month-day date is
 * reformatted.
 */
private fun formatFriendlyDateFromIso(iso: String): String {
    val t = iso.trim()
    if (t.isBlank()) return "—"
    val parsed = runCatching {
        LocalDate.parse(t)
    }.getOrNull() ?: return t
    return parsed.format(friendlyDateFormatter)
}

private fun paymentDueDisplay(quoteDateIso: String, paymentTermsRaw: String): String {
    val terms = paymentTermsRaw.uppercase(Locale.ROOT).trim()
    // The document date is parsed before the terms are checked. An unparseable date therefore
    // gives an em dash even for DUE_ON_COMPLETION.
    val base = runCatching { LocalDate.parse(quoteDateIso.trim()) }.getOrNull() ?: return "—"
    return when {
        terms == "DUE_ON_COMPLETION" -> "On completion"
        terms == "DUE_ON_RECEIPT" -> base.format(friendlyDateFormatter)
        // NET_ codes add their day count to the document date, so NET_30 shows the date 30 days
        // later. A suffix that is not an integer, as in NET_X, gives an em dash.
        terms.startsWith("NET_") -> {
            val days = terms.removePrefix("NET_").toIntOrNull() ?: return "—"
            base.plusDays(days.toLong()).format(friendlyDateFormatter)
        }
        else -> humanizePaymentTermsPlain(paymentTermsRaw)
    }
}

/**
 * Known codes get fixed wording. Any other non-blank code is split on underscores and title-cased,
 * so "net_45" reads "Net 45". Blank or whitespace-only input defaults to "Due on completion".
 */
private fun humanizePaymentTermsPlain(raw: String): String {
    return when (raw.uppercase(Locale.ROOT).trim()) {
        "DUE_ON_COMPLETION" -> "Due on completion"
        "DUE_ON_RECEIPT" -> "Due when you receive the invoice"
        "NET_15" -> "Due within 15 days"
        "NET_30" -> "Due within 30 days"
        else -> raw.takeIf { it.isNotBlank() }
            ?.replace('_', ' ')
            ?.lowercase(Locale.ROOT)
            ?.split(' ')
            ?.filter { it.isNotBlank() }
            ?.joinToString(" ") { w -> w.replaceFirstChar { c -> c.uppercaseChar() } }
            ?: "Due on completion"
    }
}

/**
 * Builds the full payment-terms sentence, using the noun from FinancialDocumentNumbers for this
 * kind. Unlike paymentDueDisplay, an unparseable date does not stop the sentence; only the due-by
 * part becomes an em dash.
 */
private fun paymentTermsLongForm(q: Quote, kind: CustomerEmailKind): String {
    val terms = q.paymentTerms.uppercase(Locale.ROOT).trim()
    val docWord = FinancialDocumentNumbers.deliveryDocWord(kind)
    val base = runCatching { LocalDate.parse(q.date.trim()) }.getOrNull()
    return when {
        terms == "DUE_ON_COMPLETION" -> {
            "Payment is due upon completion of the work described in this $docWord."
        }
        terms == "DUE_ON_RECEIPT" -> {
            "Payment is due when you receive this $docWord."
        }
        terms.startsWith("NET_") -> {
            // The elvis return exits the whole function, so a NET_ code without a number gets the
            // generic "Payment terms:" sentence.
            val days = terms.removePrefix("NET_").toIntOrNull()
                ?: return "Payment terms: ${humanizePaymentTermsPlain(q.paymentTerms)}."
            // For NET_15 with a valid date, the result reads "Net 15: full payment is due within
            // 15 days of the" followed by the noun, "date (due by" and the formatted date.
            val due = base?.plusDays(days.toLong())
            val dueStr = due?.format(friendlyDateFormatter) ?: "—"
            "Net $days: full payment is due within $days days of the $docWord date (due by $dueStr)."
        }
        else -> {
            "Payment terms: ${humanizePaymentTermsPlain(q.paymentTerms)}."
        }
    }
}

@Composable
private fun PaymentMethodsBlock(profile: BusinessProfile) {
    // The license can appear here, prefixed with "License:", in addition to the header. Both
    // places check the same toggle and value.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Available payment methods:",
            color = DocColors.slate500,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
        )
        Spacer(Modifier.height(8.dp))
        if (profile.showLicenseOnDocuments && profile.licenseNumber.isNotBlank()) {
            Text(
                text = "License: ${profile.licenseNumber.trim()}",
                modifier = Modifier.padding(bottom = 8.dp),
                color = DocColors.slate600,
                fontSize = 12.sp,
            )
        }
        // Each entry from buildDocumentPaymentSummaryLines becomes its own text row with 4 dp
        // below it. The order of the list is the order on the page.
        for (line in buildDocumentPaymentSummaryLines(profile)) {
            Text(
                text = line,
                modifier = Modifier.padding(bottom = 4.dp),
                color = DocColors.slate600,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        regulatoryFooter(profile)
    }
}

/**
 * Collects certifications and insurance text, each only when its toggle is on and it has text. The
 * parts are joined with one space into a single small paragraph.
 */
@Composable
private fun regulatoryFooter(profile: BusinessProfile) {
    val parts = buildList {
        if (profile.showCertificationsOnDocuments && profile.certifications.isNotBlank()) {
            add(profile.certifications.trim())
        }
        if (profile.showInsuranceOnDocuments && profile.insuranceInfo.isNotBlank()) {
            add(profile.insuranceInfo.trim())
        }
    }
    // Returning early also skips the 12 dp spacer, so no empty gap is left when neither part
    // exists.
    if (parts.isEmpty()) return
    Spacer(Modifier.height(12.dp))
    Text(
        text = parts.joinToString(" "),
        color = DocColors.slate400,
        fontSize = 10.sp,
        lineHeight = 15.sp,
    )
}
