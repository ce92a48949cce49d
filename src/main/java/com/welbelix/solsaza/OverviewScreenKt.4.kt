package com.welbelix.solsaza

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.graphiteText
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.UtilityRegistry
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

// Opens the quote that the today-action anchor points at.
private fun quickOpenOnClick(
    todayActionAnchor: TodayActionAnchor,
    onOpenQuote: (String, String) -> Unit,
): () -> Unit {
    // The argument order is client id, then quote id, matching the onOpenQuote signature.
    val onClickTodo = { onOpenQuote(todayActionAnchor.clientId, todayActionAnchor.quoteId) }
    return onClickTodo
}

@Composable
private fun MonthMoneyFlowCard(
    snapshot: OverviewHubEngine.MonthMoneyFlowSnapshot,
    formatCurrency: (Double) -> String,
    onHelpClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = cardElevated),
        border = BorderStroke(1.dp, cardStroke)
    ) {
        // Passes the card's own ColumnScope so the content can use column-only modifiers.
        MonthMoneyFlowCardContent(snapshot, formatCurrency, onHelpClick, this)
    }
}

@Composable
private fun LazyItemScope.MonthMoneyFlowItem(
    monthMoneyFlow: OverviewHubEngine.MonthMoneyFlowSnapshot,
    util: UtilityRegistry,
    todayHelpSheet: MutableState<Pair<String, String>?>
) {
    MonthMoneyFlowCard(
        snapshot = monthMoneyFlow,
        formatCurrency = remember(util) { { util.formatCurrency(it) } },
        onHelpClick = remember(monthMoneyFlow) {
            {
                // The help sheet takes a title-then-body pair. Setting it non-null is what opens
                // the sheet.
                todayHelpSheet.value = UiCopy.Today.moneyInOutForMonth(monthMoneyFlow.monthLabel) to
                        "Money in counts paid work attributed to this month. Money out counts expenses dated this month. A quick snapshot — not a full profit-and-loss report."
            }
        }
    )
}

@Composable
private fun ColumnScope.QbExportContent(
    unexportedCount: Int,
    todayHelpSheet: MutableState<Pair<String, String>?>,
    qbExportStep: MutableState<OverviewQbExportStep?>
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "QuickBooks",
                color = cobaltPrimary,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.SemiBold
            )
            IconButton(
                onClick = remember {
                    {
                        todayHelpSheet.value = "QuickBooks" to
                                "This export shows everything new since your last successful QuickBooks share from Today."
                    }
                },
                modifier = Modifier.size(24.dp)
            ) {
            }
        }
        // The count line and the export button show only when unexported items exist. A count of
        // zero or below leaves just the header row.
        if (unexportedCount > 0) {
            Text(
                text = UiCopy.Today.qbNewTransactionsLine(unexportedCount),
                modifier = Modifier.padding(top = 2.dp),
                color = graphiteText,
                fontWeight = FontWeight.Bold
            )
            Button(
                onClick = remember {
                    {
                        // The tier is read at click time, so BASIC users skip the format choice
                        // and go straight to the plain unencrypted export. Every other tier
                        // chooses a format first.
                        qbExportStep.value =
                            if (FeatureManager.userTier == UserTier.BASIC) {
                                OverviewQbExportStep.PlainUnencrypted
                            } else {
                                OverviewQbExportStep.ChooseFormat
                            }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
            }
        }
    }
}
