package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.safetyYellow
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

// Content of the month money flow card: title with month label, help button,
// then one bar row each for money in and money out.
@Composable
private fun ColumnScope.MonthMoneyFlowCardContent(
    snapshot: OverviewHubEngine.MonthMoneyFlowSnapshot,
    formatCurrency: (Double) -> String,
    onHelpClick: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Built once so the title row and the help icon both describe the same month label.
        val helpAccess = UiCopy.Today.moneyInOutForMonth(snapshot.monthLabel)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all width left beside the help icon, keeping the icon at
            // the end. Merging descendants with one description makes a screen reader read the two
            // styled pieces as one phrase.
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = true) {
                            this.contentDescription = helpAccess
                        },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title is split in two Texts only so the month label can take a different
                // colour. Both share size, weight and line height so they read as one line.
                Text(
                    "Money in/out for ",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.md,
                    fontWeight = FontWeight.Bold,
                    lineHeight = AppTextSizes.lineSubtitle,
                )
                Text(
                    snapshot.monthLabel,
                    color = safetyYellow,
                    fontSize = AppTextSizes.md,
                    fontWeight = FontWeight.Bold,
                    lineHeight = AppTextSizes.lineSubtitle,
                )
            }
            IconButton(
                onClick = { onHelpClick() },
                modifier = Modifier.size(24.dp),
            ) {
                // The "Help: " prefix tells this control apart from the title row, which carries
                // the same text.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                    contentDescription = "Help: $helpAccess",
                    modifier = Modifier.size(18.dp),
                    tint = cobaltPrimary,
                )
            }
        }
        // Money in is always shown above money out.
        MoneyInOutBarRow(
            label = "Money in",
            amount = snapshot.moneyIn.amountAsDouble,
            formatCurrency = formatCurrency,
        )
        MoneyInOutBarRow(
            label = "Money out",
            amount = snapshot.moneyOut.amountAsDouble,
            formatCurrency = formatCurrency,
        )
    }
}
