/*
 * Renders one client row of a registry list, with a star, name labels, a quote summary, a total
 * chip and optional action icons. The passed quotes are parsed into statuses, which pick the
 * star's shape and tint. The selected, rowGhost and isSource flags change only the background,
 * border and opacity. A tap on the row goes to onClick, and taps on the icons go to
 * onQuickSchedule, dialClient or emailClient.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.welbelix.solsaza.ui.MoneyFormat
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.logic.quoteOpenedFromQuoteBuilder
import com.solsaza.ui.theme.AppTextSizes

@Composable
internal fun ClientRow(
    selected: Boolean,
    rowGhost: Boolean,
    isSource: Boolean,
    onClick: () -> Unit,
    client: BusinessClient,
    showArchivedQuotes: Boolean,
    showQuoteBuilderTargetTotal: Boolean,
    quotes: List<Quote>,
    onQuickSchedule: ((BusinessClient) -> Unit)?,
    dialer: AppDialer,
    commHub: CommHubService,
) {
    // Status strings that match no QuoteStatus name are dropped instead of throwing, because
    // runCatching swallows the IllegalArgumentException from valueOf, which is case-sensitive.
    val statuses =
        quotes.mapNotNull { q ->
            runCatching { QuoteStatus.valueOf(q.status) }.getOrNull()
        }
    // The bronze star applies when the client is a key account or when any quote has reached
    // ACCEPTED or a later stage. For example, a client with one DRAFT quote and one PAID quote
    // gets bronze.
    val showBronzeStar =
        client.isKeyAccount ||
            statuses.any { s ->
                s == QuoteStatus.ACCEPTED ||
                    s == QuoteStatus.DEPOSIT_REQUESTED ||
                    s == QuoteStatus.DEPOSIT_RECEIVED ||
                    s == QuoteStatus.COMPLETED ||
                    s == QuoteStatus.INVOICED ||
                    s == QuoteStatus.PAID
            }
    // The first matching branch wins, so the order sets priority. A client whose quotes are SENT
    // and DRAFT gets SENT. When bronze applies the result is null, so that the bronze tint is
    // chosen further down.
    val dominantStatus =
        when {
            showBronzeStar -> null
            statuses.any { it == QuoteStatus.ACCEPTED } -> QuoteStatus.ACCEPTED
            statuses.any { it == QuoteStatus.TOTAL_ESTIMATE } -> QuoteStatus.TOTAL_ESTIMATE
            statuses.any { it == QuoteStatus.SENT } -> QuoteStatus.SENT
            statuses.any { it == QuoteStatus.DRAFT } -> QuoteStatus.DRAFT
            statuses.any { it == QuoteStatus.REJECTED } -> QuoteStatus.REJECTED
            statuses.any { it == QuoteStatus.ARCHIVED } -> QuoteStatus.ARCHIVED
            else -> null
        }
    // A null dominantStatus falls to the else branch. That branch gives bronze, or a
    // half-transparent dim colour when the client is not bronze and has no recognized status, for
    // example when the client has no quotes.
    val starColor =
        when (dominantStatus) {
            QuoteStatus.ACCEPTED -> statusGreen
            QuoteStatus.TOTAL_ESTIMATE -> statusPurple
            QuoteStatus.SENT -> statusOrange
            QuoteStatus.DRAFT -> statusBlue
            QuoteStatus.REJECTED -> statusRed
            QuoteStatus.ARCHIVED -> androidx.compose.ui.graphics.Color.Gray
            else ->
                if (showBronzeStar) {
                    bronze
                } else {
                    textDim.copy(alpha = 0.5f)
                }
        }
    // The Surface supplies the row's card look. Its background shows the cobalt hint only while
    // selected.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .graphicsLayer {
                    // graphicsLayer fades the whole row, content included, to 36% while it is a
                    // ghost.
                    alpha = if (rowGhost) 0.36f else 1f
                }
                .clip(RoundedCornerShape(4.dp))
                .clickable(onClick = onClick),
        color = if (selected) LightCobaltHint else MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(4.dp),
        border =
            when {
                rowGhost ->
                    BorderStroke(
                        width = 1.5.dp,
                        color = cobaltPrimary.copy(alpha = 0.65f),
                    )
                selected ->
                    BorderStroke(
                        width = if (isSource) 1.5.dp else 1.dp,
                        color = if (isSource) cobaltPrimary else cobaltPrimary.copy(alpha = 0.5f),
                    )
                else -> BorderStroke(1.dp, workerLightBorder)
            },
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The outline star shows whenever dominantStatus is null, which covers both bronze
            // clients and clients with no recognized status. Only the tint tells these two cases
            // apart.
            Icon(
                imageVector = if (dominantStatus == null) Icons.Default.StarBorder else Icons.Default.Star,
                contentDescription = null,
                tint = starColor,
                modifier =
                    Modifier
                        .padding(top = 2.dp)
                        .size(24.dp),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the label column take the remaining width, so the total and icons
            // column keeps its natural size at the end.
            Column(modifier = Modifier.weight(1f)) {
                // A non-blank company name becomes the bold first line, and the person's name
                // moves to a second, dimmer line. With a blank company name only the person's name
                // is shown.
                val primaryLabel = if (client.companyName.isNotBlank()) client.companyName else client.name
                val secondaryLabel =
                    if (client.companyName.isNotBlank()) {
                        client.name
                    } else {
                        null
                    }
                Text(
                    text = primaryLabel,
                    fontWeight = FontWeight.Bold,
                    fontSize = AppTextSizes.md,
                    color = graphiteText,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (secondaryLabel != null) {
                    Text(
                        text = secondaryLabel,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.Medium,
                        color = textDim,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The summary line comes from the client object together with showArchivedQuotes,
                // not from the quotes parameter. It can therefore differ from the total computed
                // below.
                Text(
                    text = registryQuoteSummary(client, showArchivedQuotes),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top,
            ) {
                // Quote builder target: only the quote opened from the builder; otherwise the sum of all quotes.
                val totalAmt =
                    if (showQuoteBuilderTargetTotal) {
                        // If no quote is marked as opened from the builder, the total is zero and
                        // the row shows a dash.
                        client.quoteOpenedFromQuoteBuilder()?.grandTotal ?: Money.zero()
                    } else {
                        // The total sums grandTotal over the passed quotes. An empty list gives
                        // zero, and quotes of 100 and 250 give a chip showing 350.
                        quotes.fold(Money.zero()) { a, q -> a + q.grandTotal }
                    }
                // The chip appears only for a positive total. A zero or negative amount falls
                // through to the dash.
                if (totalAmt.isPositive()) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = cobaltPrimary.copy(alpha = 0.1f),
                    ) {
                        Text(
                            text = MoneyFormat.formatUsd(totalAmt),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            fontSize = AppTextSizes.button,
                            fontWeight = FontWeight.Bold,
                            color = cobaltPrimary,
                        )
                    }
                } else {
                    Text("—", fontSize = AppTextSizes.button, color = textDim)
                }
                Spacer(Modifier.height(8.dp))
                // The action icons sit in a row spaced 12dp apart. Each icon is present only when
                // its condition holds, so the row can be empty.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The calendar icon exists only when the caller supplies a scheduling
                    // callback.
                    if (onQuickSchedule != null) {
                        Icon(
                            imageVector = Icons.Default.DateRange,
                            contentDescription = "Calendar",
                            modifier =
                                Modifier
                                    .size(20.dp)
                                    .clickable(onClick = remember(onQuickSchedule, client) { { onQuickSchedule(client) } }),
                            tint = cobaltPrimary.copy(alpha = 0.85f),
                        )
                    }
                    // The phone icon appears only for a non-blank contact. A tap passes the client
                    // to dialClient through the given dialer.
                    if (client.contact.isNotBlank()) {
                        Icon(
                            imageVector = Icons.Default.Phone,
                            contentDescription = "Call",
                            modifier =
                                Modifier
                                    .size(18.dp)
                                    .clickable(onClick = remember(dialer, client) { { dialClient(dialer, client) } }),
                            tint = cobaltPrimary.copy(alpha = 0.6f),
                        )
                    }
                    // The email icon appears only for a non-blank email. A tap hands the client to
                    // emailClient through the comm hub service.
                    if (client.email.isNotBlank()) {
                        Icon(
                            imageVector = Icons.Default.Email,
                            contentDescription = "Email",
                            modifier =
                                Modifier
                                    .size(18.dp)
                                    .clickable(onClick = remember(commHub, client) { { emailClient(commHub, client) } }),
                            tint = cobaltPrimary.copy(alpha = 0.6f),
                        )
                    }
                }
            }
        }
    }
}
