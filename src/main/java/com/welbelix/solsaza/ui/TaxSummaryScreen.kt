/*
 * Renders a read-only yearly tax summary from one TaxYearReport supplied by the caller, and keeps
 * no state of its own. TaxSummaryScreen shows the headline totals in SummaryBox cards, then a
 * job-count badge, then a monthly list whose rows are drawn by MonthRow. Every money string goes
 * through MoneyFormat.formatUsd. Navigation is left to the two callbacks handed to the top bar.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.logic.billing.TaxYearReport
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.theme.AppTextSizes

/**
 * This is the screen's entry point. Everything shown is read straight from report, so passing a
 * new report redraws the screen with its values.
 */
@Composable
fun TaxSummaryScreen(
    report: TaxYearReport,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit
) {
    // The Scaffold's innerPadding is applied to the content Column so the headings are laid out
    // below the top bar instead of under it.
    Scaffold(
        topBar = {
            StandardPageTopBar(
                "Tax report",
                onReturnToDashboard,
                onBack
            )
        },
        containerColor = TitaniumBase
    ) { innerPadding ->
        ProfessionalBackground {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Year summary",
                    color = ElectricCyan,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Tax year ${report.year} · Consolidated revenue",
                    modifier = Modifier.padding(bottom = 24.dp),
                    color = TextDim,
                    fontSize = AppTextSizes.sm,
                )

                // Both boxes get weight(1f), so they split the row width equally after the 12 dp
                // gap, however long their formatted values are.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    SummaryBox("Gross revenue", MoneyFormat.formatUsd(report.totalGross), ElectricCyan, Modifier.weight(1f))
                    SummaryBox("Sales tax collected", MoneyFormat.formatUsd(report.totalTaxCollected), MaterialTheme.colorScheme.error, Modifier.weight(1f))
                }

                Spacer(Modifier.height(12.dp))

                // The discount card and its spacer appear only when the total is above zero; a
                // zero or negative total hides both. The minus sign is added here rather than by
                // the formatter, so a total of 150.0 shows as "-" followed by the formatted 150.0.
                if (report.totalDiscounts > 0) {
                    SummaryBox("Discounts", "-" + MoneyFormat.formatUsd(report.totalDiscounts), MaterialTheme.colorScheme.tertiary, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                }

                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = GroupedSurface,
                ) {
                    Text(
                        text = "Jobs on record: ${report.projectCount}",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = GraphiteText,
                        fontSize = AppTextSizes.sm,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Spacer(Modifier.height(20.dp))
                Text(
                    "Monthly breakdown",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = TextDim,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.SemiBold,
                )

                // Rows follow the iteration order of monthlyBreakdown exactly as given. Nothing
                // here sorts by month or adds rows for months that have no entry.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val monthlyEntries = report.monthlyBreakdown.toList()
                    // Each entry is destructured into a month number and an amount, which must
                    // match MonthRow's Int and Double parameters.
                    items(monthlyEntries) { (month, amount) ->
                        MonthRow(month, amount)
                    }
                }
            }
        }
    }
}

/**
 * Draws a card with a small label over a large value. The caller picks the value colour and passes
 * sizing through modifier, which is applied to the outer Surface.
 */
@Composable
fun SummaryBox(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = GroupedSurface, border = BorderStroke(1.dp, CardStroke)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, color = TextDim, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(value, color = color, fontSize = AppTextSizes.lg, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Draws one line of the monthly list, with the short month name on the left and the formatted
 * amount pushed to the right edge by SpaceBetween.
 */
@Composable
fun MonthRow(month: Int, amount: Double) {
    // Month numbers are 1-based, so 1 gives "Jan" and 12 gives "Dec". Zero, 13 or any other
    // out-of-range value falls through to a dash instead of failing.
    val monthName = when (month) {
        1 -> "Jan"
        2 -> "Feb"
        3 -> "Mar"
        4 -> "Apr"
        5 -> "May"
        6 -> "Jun"
        7 -> "Jul"
        8 -> "Aug"
        9 -> "Sep"
        10 -> "Oct"
        11 -> "Nov"
        12 -> "Dec"
        else -> "—"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(monthName, color = GraphiteText, fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold)
        // Positive amounts use TextDim. Zero or negative amounts are muted with CardStroke at 85 %
        // alpha, so a month at 0.0 still appears in the list but fades into the background.
        Text(MoneyFormat.formatUsd(amount), color = if (amount > 0) TextDim else CardStroke.copy(alpha = 0.85f), fontSize = AppTextSizes.sm, fontWeight = FontWeight.Black)
    }
}
