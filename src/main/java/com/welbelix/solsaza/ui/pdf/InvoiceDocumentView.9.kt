package com.welbelix.solsaza.ui.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ProfileTextFormat
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.DiscountType
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.DocumentQuoteValidity
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

@Composable
private fun QuoteValidityNotesBlock(
    quote: Quote,
    profile: BusinessProfile
) {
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
        val line = paymentTermsLongForm(quote, documentKind)
        Text(line, color = DocColors.slate600, fontSize = 12.sp, lineHeight = 19.sp)
    }
}

private fun businessDisplayNameForDocuments(profile: BusinessProfile): String {
    return when {
        // The business name is used only when the flag is on and the name is non-blank. Otherwise
        // the owner name is used, and if both are blank the result is empty.
        profile.showBusinessNameOnDocuments && profile.businessName.isNotBlank() -> {
            ProfileTextFormat.titleCaseWords(profile.businessName)
        }
        profile.ownerName.isNotBlank() -> ProfileTextFormat.titleCaseWords(profile.ownerName)
        else -> ""
    }
}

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
    // Only values within 1e-6 above a whole number count as whole, so 3.0000004 shows as "3",
    // while 2.9999999 keeps its fraction because its remainder is near 1.
    return if (abs(quantity % 1.0) < 1e-6) quantity.toInt().toString() else quantity.toString()
}

private fun formatFriendlyDateFromIso(iso: String): String {
    val t = iso.trim()
    if (t.isBlank()) return "—"
    // Text that does not parse as an ISO date is shown trimmed but otherwise as given, instead of
    // failing the whole document.
    val parsed = runCatching {
        LocalDate.parse(t)
    }.getOrNull() ?: return t
    return parsed.format(friendlyDateFormatter)
}
