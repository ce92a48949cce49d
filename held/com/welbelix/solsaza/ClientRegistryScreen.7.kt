package com.welbelix.solsaza

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.quotesForRegistryList

// This file holds one part of the client registry screen: the row action helpers for dialing and
// emailing a client, and the helper that builds the quote summary text shown for a client.

// Row actions for dialing or emailing a client.
private fun dialContact(dialer: AppDialer, client: BusinessClient) {
    dialer.dial(client.contact)
}

private fun emailClient(commHub: CommHubService, client: BusinessClient) {
    commHub.emailClient(client.email)
}

// The multi-color quote status line on each card. Classifies the quotes via
// QuoteStatusRegistry and lists only the buckets that actually have quotes, each in its own
// status color.
@Composable
private fun registryQuoteSummary(
    client: BusinessClient,
    showArchivedQuotes: Boolean,
): AnnotatedString {
    val q = quotesForRegistryList(client, showArchivedQuotes)
    // An empty list shows a gray "None" instead of "0 quotes" and skips the status lookups.
    if (q.isEmpty()) return buildAnnotatedString {
        withStyle(SpanStyle(color = Color(0xFF475569))) { append("None") }
    }
    val statuses = q.map { QuoteStatusRegistry.getQuoteStatus(it) }
    return buildAnnotatedString {
        withStyle(SpanStyle(color = Color(0xFF475569))) {
            // The plural "s" is dropped only when there is exactly one quote.
            append("${q.size} quote" + if (q.size == 1) "" else "s")
        }
        // Call order fixes display order: with 3 quotes, 2 paid and 1 draft, the line reads "3
        // quotes · 2 PAID · 1 DRAFT".
        appendStatusSummary(this, QuoteStatus.PAID, statuses.count { it == QuoteStatus.PAID })
        appendStatusSummary(this, QuoteStatus.SENT, statuses.count { it == QuoteStatus.SENT })
        appendStatusSummary(this, QuoteStatus.DRAFT, statuses.count { it == QuoteStatus.DRAFT })
        appendStatusSummary(this, QuoteStatus.EXPIRED, statuses.count { it == QuoteStatus.EXPIRED })
        appendStatusSummary(this, QuoteStatus.APPROVED, statuses.count { it == QuoteStatus.APPROVED })
        appendStatusSummary(this, QuoteStatus.SCHEDULED, statuses.count { it == QuoteStatus.SCHEDULED })
        appendStatusSummary(this, QuoteStatus.COMPLETED, statuses.count { it == QuoteStatus.COMPLETED })
        appendStatusSummary(this, QuoteStatus.INVOICE_SENT, statuses.count { it == QuoteStatus.INVOICE_SENT })
        appendStatusSummary(this, QuoteStatus.DECLINED, statuses.count { it == QuoteStatus.DECLINED })
    }
}

private fun appendStatusSummary(builder: AnnotatedString.Builder, status: QuoteStatus, count: Int) {
    // Empty buckets add nothing, not even the separator, so only statuses that occur appear.
    if (count <= 0) return
    builder.append(" · ")
    // Each bucket is drawn in its status color; the separator keeps the default style.
    builder.withStyle(SpanStyle(color = Color(QuoteStatusRegistry.getStatusColorHex(status)))) {
        append("$count ${status.displayName.uppercase()}")
    }
}
