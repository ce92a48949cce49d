package com.welbelix.solsaza

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.quotesForRegistryList

@Composable
/** When [showQuoteBuilderTargetTotal] and the client has **no** quote on file, shows a “Start quote” row instead of $0 / Schedule. */
fun ClientRow(client: BusinessClient, onClick: (BusinessClient) -> Unit, showQuoteBuilderTargetTotal: Boolean = false, showArchivedQuotes: Boolean = true, onQuickSchedule: ((BusinessClient) -> Unit)? = null) {
    val context = LocalContext.current
    val commHub = remember(context) { com.welbelix.solsaza.CommHubService(context) }
    val dialer = remember(context) { com.welbelix.solsaza.AppDialer(context) }
    // Keyed on client.quotes and the archived toggle, so editing quotes or flipping the toggle
    // rebuilds the list, the status, the total and the count.
    val quotesForList = remember(client.id, client.quotes, showArchivedQuotes) {
        quotesForRegistryList(client, showArchivedQuotes)
    }
    // The most advanced status among the listed quotes decides the card's star colour.
    val dominantStatus = remember(quotesForList) {
        val statuses = quotesForList.map { com.solsaza.logic.QuoteStatusRegistry.getQuoteStatus(it) }
        when {
            statuses.contains(com.solsaza.logic.QuoteStatus.PAID) -> com.solsaza.logic.QuoteStatus.PAID
            statuses.contains(com.solsaza.logic.QuoteStatus.INVOICE_SENT) -> com.solsaza.logic.QuoteStatus.INVOICE_SENT
            statuses.contains(com.solsaza.logic.QuoteStatus.COMPLETED) -> com.solsaza.logic.QuoteStatus.COMPLETED
            statuses.contains(com.solsaza.logic.QuoteStatus.SCHEDULED) -> com.solsaza.logic.QuoteStatus.SCHEDULED
            statuses.contains(com.solsaza.logic.QuoteStatus.APPROVED) -> com.solsaza.logic.QuoteStatus.APPROVED
            statuses.contains(com.solsaza.logic.QuoteStatus.SENT) -> com.solsaza.logic.QuoteStatus.SENT
            statuses.contains(com.solsaza.logic.QuoteStatus.EXPIRED) -> com.solsaza.logic.QuoteStatus.EXPIRED
            statuses.contains(com.solsaza.logic.QuoteStatus.DECLINED) -> com.solsaza.logic.QuoteStatus.DECLINED
            statuses.contains(com.solsaza.logic.QuoteStatus.DRAFT) -> com.solsaza.logic.QuoteStatus.DRAFT
            else -> null
        }
    }
    val textDim = com.welbelix.solsaza.ui.getTextDim()
    // textDim is a key so a theme change recolours the empty-state star; it is read at line 46,
    // outside remember, so the new value reaches the key.
    val starColor = remember(dominantStatus, textDim) {
        // A null status means no ranked quote is listed, so the star is drawn at 30% of the dim
        // text colour rather than a status colour.
        if (dominantStatus == null) textDim.copy(alpha = 0.30f)
        else Color(com.solsaza.logic.QuoteStatusRegistry.getStatusColorHex(dominantStatus))
    }

    // The whole card is one click target that always passes the full client to onClick, in both
    // branches.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick(client) },
        shape = RoundedCornerShape(12.dp),
        color = com.welbelix.solsaza.ui.getCardElevated(),
        tonalElevation = 0.dp,
        shadowElevation = 0.5.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, com.welbelix.solsaza.ui.getCardStroke())
, content = {
        val totalValue = dollarTotalFromQuotes(quotesForList)
        val quoteCount = quotesForList.size

val hasQuoteForWorkOrder = remember(quotesForList) { quotesForList.isNotEmpty() }
    if (showQuoteBuilderTargetTotal && !hasQuoteForWorkOrder) {
            // Same elevated “work order” card as the all-clients variant (accent rail + client header + actions).
            // Only the value line differs: “Start quote” instead of $0 … Schedule when no quote exists yet.
            WorkOrderClientCard(client = client, onCardClick = onClick, dominantStatus = dominantStatus, starColor = starColor, onQuickSchedule = onQuickSchedule, valueAreaContent = {
                Text(
                    text = "Start quote",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = com.welbelix.solsaza.SteelBlue,
                )
            })
        } else {
            // Outside quote-builder mode this branch also runs for a client with no listed quotes,
            // showing the zero-quote total and "0 quotes".
            WorkOrderClientCard(client = client, onCardClick = onClick, dominantStatus = dominantStatus, starColor = starColor, onQuickSchedule = onQuickSchedule, valueAreaContent = {
                // TestTag "value_$name" lets UI tests find the client's dollar total.
                Text(
                    text = totalValue,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Black,
                    color = com.welbelix.solsaza.ui.getStatGreen(),
                    modifier = Modifier.testTag("value_${client.name}"),
                )
                Text(
                    text = "$quoteCount quotes",
                    style = MaterialTheme.typography.labelSmall,
                    color = com.welbelix.solsaza.ui.getTextDim(),
                )
            })
        }
    })
}
