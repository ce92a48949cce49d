package com.welbelix.solsaza.ui.pdf

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.Quote
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun InvoiceDocumentView(
    profile: BusinessProfile,
    quote: Quote,
    logo: Bitmap? = null,
    documentKind: CustomerEmailKind = CustomerEmailKind.INVOICE,
    client: BusinessClient? = null,
) {
    // Used as an expression, this when must cover every CustomerEmailKind, so adding a kind will
    // not compile until it gets a word here.
    val docWord = when (documentKind) {
        CustomerEmailKind.INVOICE -> "Invoice"
        CustomerEmailKind.RECEIPT -> "Receipt"
        CustomerEmailKind.QUOTE -> "Quote"
    }
    // Locale.US keeps the heading's uppercasing the same on every device, so a locale such as
    // Turkish cannot alter the letter "I".
    val docWordUpper = docWord.uppercase(Locale.US)

    // The fixed width keeps wrapping and column layout the same whatever space the view is
    // measured in.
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

        Spacer(Modifier.height(24.dp))

        // ── Section 3: Line Items Table ───────────────────────────────────────────
        LineItemsTable(quote = quote)

        Spacer(Modifier.height(10.dp))

        // Totals
        TotalsRow(
            profile = profile,
            quote = quote,
        )

        Spacer(Modifier.height(12.dp))

        // ── Section 4: Payment + Terms Blocks ─────────────────────────────────────
        if (documentKind == CustomerEmailKind.INVOICE) {
            PaymentMethodsBlock(
                profile = profile,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Shown only for quotes whose profile turns validity on; its trailing spacer sits inside
        // the branch so no gap is left otherwise.
        if (documentKind == CustomerEmailKind.QUOTE && profile.documentShowQuoteValidity) {
            QuoteValidityNotesBlock(
                quote = quote,
                profile = profile,
            )
            Spacer(Modifier.height(12.dp))
        }

        PaymentTermsBlock(
            quote = quote,
            documentKind = documentKind,
        )

        // The tax-inclusive note appears only when line prices already include sales tax.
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
        // Fine print is trimmed first, so whitespace-only text adds neither the note nor its 32dp
        // gap.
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

        HorizontalDivider(modifier = Modifier.padding(top = 16.dp), thickness = 1.dp, color = DocColors.border)
    }
}

/**
 * A fixed US locale keeps month abbreviations in English regardless of the device language.
 */
private val friendlyDateFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
