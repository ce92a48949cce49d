package com.welbelix.solsaza

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.textDim
import com.welbelix.solsaza.ui.textPrimary
import com.solsaza.logic.QuoteLifecycleActionRegistry
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.ui.buttonLabel
import com.solsaza.ui.theme.AppTextSizes

@Composable
private fun EmptyLineUnderSection(text: String) {
    Text(
        text,
        color = textDim,
        fontSize = AppTextSizes.sm,
        lineHeight = AppTextSizes.lineSubtitle,
    )
}

/**
 * Job card with status, title, optional schedule and subtitle lines, action buttons and a phone
 * row.
 */
@Composable
private fun TodayJobCard(
    quote: Quote,
    line: String,
    phone: String,
    scheduledTimeLine: String? = null,
    subtitle: String? = null,
    quotePrimaryActionLabel: String = "Quote",
    calendarOnly: Boolean = false,
    onOpenClient: () -> Unit,
    onOpenQuote: () -> Unit,
    onSchedule: () -> Unit,
    onCall: () -> Unit,
) {
    val s = QuoteStatusRegistry.getQuoteStatus(quote)
    val statusBg = Color(QuoteStatusRegistry.getStatusColorHex(s))
    // Calendar-only cards show no next-step hint.
    val action = if (!calendarOnly) {
        val nextLogicalAction = QuoteLifecycleActionRegistry.getNextLogicalAction(quote)
        when {
            // If the next lifecycle action has no button label, the status registry's recommended
            // action is shown instead.
            nextLogicalAction != null -> buttonLabel(nextLogicalAction, quote) ?: QuoteStatusRegistry.getRecommendedAction(quote)
            else -> QuoteStatusRegistry.getRecommendedAction(quote)
        }
    } else {
        null
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardElevated),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(Modifier.padding(12.dp)) {
            // The status colour tints the label text, not the card.
            Text("STATUS $s", color = statusBg, fontSize = AppTextSizes.xxs, fontWeight = FontWeight.Bold)
            Text(line, color = textPrimary, fontSize = AppTextSizes.md, fontWeight = FontWeight.Bold)
            // A blank scheduled-time line is treated as absent.
            scheduledTimeLine?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = textPrimary,
                    fontSize = AppTextSizes.body,
                    lineHeight = AppTextSizes.lineBody,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }
            // A blank subtitle is skipped like a null one. Its gap is 5dp when no scheduled-time
            // line precedes it, and 2dp when one does.
            subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = textDim,
                    fontSize = AppTextSizes.sm,
                    lineHeight = AppTextSizes.lineSubtitle,
                    modifier = Modifier.padding(top = if (scheduledTimeLine.isNullOrBlank()) 5.dp else 2.dp),
                )
            }
            if (action != null) {
                Text(action, color = textDim, fontSize = AppTextSizes.sm, lineHeight = AppTextSizes.lineSubtitle)
            }
            // The gap above the buttons is 8dp when neither an action hint nor a subtitle sits
            // above it, and 6dp otherwise.
            Row(
                modifier = Modifier.padding(top = if ((action == null || calendarOnly) && subtitle.isNullOrBlank()) 8.dp else 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The Schedule button appears only when the action text is exactly "Schedule".
                // Calendar-only cards have a null action, so they never show it.
                if (action == "Schedule") {
                    OutlinedButton(onClick = onSchedule, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f)) {
                        Text("Schedule")
                    }
                }
                OutlinedButton(onClick = onOpenQuote, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f)) {
                    Text(quotePrimaryActionLabel)
                }
                OutlinedButton(onClick = onOpenClient, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f)) {
                    Text("Client")
                }
            }
            // A blank phone number shows the placeholder text instead of the call button, so
            // onCall is never invoked.
            if (phone.isBlank()) {
                Text(AppGlossary.textOrPlaceholder(AppGlossary.NO_PHONE), color = textDim, fontSize = AppTextSizes.sm, lineHeight = AppTextSizes.lineSubtitle, modifier = Modifier.padding(top = 8.dp))
            } else {
                // The call button takes half the card width.
                OutlinedButton(
                    onClick = onCall,
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth(0.5f).padding(top = 8.dp),
                ) {
                    Text("Phone")
                }
            }
        }
    }
}
