/*
 * Renders a scrollable status screen that turns one RevenueMetrics snapshot into a column of
 * colored cards for the yearly goal, weekly target, refills, cost per job, stored inventory and a
 * battery-dependent profile card. BusinessStatusScreen reads only from metrics and reports out
 * through three callbacks: back, return to dashboard, and a new goal. Tapping the goal card flips
 * local state that opens an edit dialog. Saving there converts the typed whole dollars into cents,
 * passes them to onUpdateGoal and closes the dialog. StatusCard draws each card, and MetricRow is
 * a separate icon-label-value row layout.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.GraphiteText
import com.welbelix.solsaza.ui.SafetyYellow
import com.welbelix.solsaza.ui.TextDim
import com.welbelix.solsaza.ui.theme.BreakingState
import com.welbelix.solsaza.ui.theme.Graphite
import com.welbelix.solsaza.ui.theme.InfoBlue
import com.welbelix.solsaza.ui.theme.Matte
import com.welbelix.solsaza.ui.theme.StealGray
import com.welbelix.solsaza.ui.theme.SteelCard
import com.welbelix.solsaza.ui.theme.WorkingState
import com.solsaza.logic.RevenueMetrics
import com.solsaza.ui.theme.AppTextSizes

/**
 * Apart from the dialog flag and the draft goal text, every figure shown comes from metrics, so
 * the caller must pass a fresh RevenueMetrics to see updated numbers, including after onUpdateGoal
 * runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessStatusScreen(
    metrics: RevenueMetrics,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onUpdateGoal: (com.solsaza.logic.Money) -> Unit
) {
    // Set true by tapping the goal card and false by save, cancel or dismissing the dialog; it
    // alone decides whether the dialog at the end is composed.
    var showEditGoal by remember { mutableStateOf(false) }
    // Seeded once with the goal's amount divided by 100 and turned into text, e.g. 500000 gives
    // "5000". Because remember has no key, a later change to metrics.goal does not reset this
    // draft; it keeps the first seeded value or whatever was last typed, even after saving.
    var editedGoalValue by remember { mutableStateOf((metrics.goal.amount / 100).toString()) }

    // The dialog is placed after the Scaffold in the same composable, so it shares the
    // showEditGoal flag and the draft text declared above.
    Scaffold(
        containerColor = Matte,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("BUSINESS STATUS", fontWeight = FontWeight.Black, fontSize = AppTextSizes.button)
                        Text("Growth Tracker", color = StealGray, fontSize = AppTextSizes.button)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Graphite)
                    }
                },
                actions = {
                    IconButton(onClick = onReturnToDashboard) {
                        Icon(Icons.Default.Home, contentDescription = "Dashboard", tint = SafetyYellow)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SteelCard)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 1. YEARLY INCOME & GOAL
            item {
                // The whole card area is the tap target for editing the goal; StatusCard itself
                // has no click handling.
                Box(modifier = Modifier.clickable { showEditGoal = true }) {
                    // The percentage is goalProgress times 100 truncated by toInt, so 0.456 shows
                    // 45% and 0.999 shows 99%; the card color comes straight from
                    // metrics.goalHealth.
                    StatusCard(
                        title = "YEARLY GOAL TRACKER",
                        value = "${metrics.yearToDateIncome.toDisplayString()} / ${metrics.goal.toDisplayString()}",
                        subtitle = "YTD Progress (${(metrics.goalProgress * 100).toInt()}%)",
                        color = metrics.goalHealth
                    )
                }
            }

            // 2. NEEDS OUT TO PAY
            item {
                // needsPercentage is scaled the same way as goal progress, e.g. 0.5 reads "To pay
                // out 50% Needs"; the color is fixed rather than status driven.
                StatusCard(
                    title = "WEEKLY REVENUE TARGET",
                    value = metrics.weeklyRevenueGoal.toDisplayString(),
                    subtitle = "To pay out ${(metrics.needsPercentage * 100).toInt()}% Needs",
                    color = SafetyYellow
                )
            }

            // 3. REFILL ASSESSMENT
            item {
                // Two cards share one row; each Box gets weight 1f, so both take half the width
                // left after the 16dp gap.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Box(modifier = Modifier.weight(1f)) {
                        // Shows YES with the cost only when totalRefillPurchaseCost is positive,
                        // otherwise NO. The color follows a different field, jobsNeedingRefills,
                        // so the value and its color can disagree when those two fields do.
                        StatusCard(
                            title = "STORE REFILLS",
                            value = if (metrics.totalRefillPurchaseCost.isPositive) "YES (${metrics.totalRefillPurchaseCost.toDisplayString()})" else "NO",
                            subtitle = "${metrics.jobsNeedingRefills} jobs need refills",
                            color = if (metrics.jobsNeedingRefills > 0) SafetyYellow else WorkingState
                        )
                    }
                    Box(modifier = Modifier.weight(1f)) {
                        // Turns BreakingState when costPerJob is above 2000 cents; exactly 2000 or
                        // less stays WorkingState.
                        StatusCard(
                            title = "COST / JOB",
                            value = metrics.costPerJob.toDisplayString(),
                            subtitle = "Total expense avg",
                            color = if (metrics.costPerJob.cents > 2000L) BreakingState else WorkingState
                        )
                    }
                }
            }

            // 4. STORED REFILL VALUE
            item {
                StatusCard(
                    title = "STORED REFILL INVENTORY",
                    value = metrics.storedRefillValue.toDisplayString(),
                    subtitle = "Paint/Solvent currently held",
                    color = InfoBlue
                )
            }

            // 5. FINANCIAL PROFILE (IF BATTERY > 15%)
            item {
                // Logic: Only display Financial Profile if battery level is above 15%, or battery is absent
                val batteryLevel = metrics.batteryLevel
                // A null level counts as no battery reading and shows the full profile. Cases:
                // null shows the profile without a banner, 25 shows the banner plus the profile,
                // 31 shows the profile only, and 15 or lower shows the core-only card.
                val showProfile = batteryLevel == null || batteryLevel > 15

                if (showProfile) {
                    // The banner covers levels 16 through 30 only, since reaching this branch
                    // already means the level is null or above 15.
                    if (batteryLevel != null && batteryLevel <= 30) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .background(SafetyYellow.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                                .padding(8.dp)
                        ) {
                            Text(
                                text = "LIMITED MODE (Battery $batteryLevel%): Full trackers active up to 15%.",
                                color = SafetyYellow,
                                fontSize = AppTextSizes.button,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                    StatusCard(
                        title = "FINANCIAL PROFILE",
                        value = "Compounding empire engine.",
                        subtitle = "Track viability and debt-free rotation.",
                        color = WorkingState
                    )
                } else {
                    // Battery at or below 15%: show only the core status
                    StatusCard(
                        title = "FINANCIAL PROFILE",
                        value = "FUNCTIONAL CORE ONLY",
                        subtitle = "Battery low. Deactivating metric anchors to maintain core app operational status.",
                        color = BreakingState
                    )
                }
            }
            
        }
    }

    if (showEditGoal) {
        AlertDialog(
            onDismissRequest = { showEditGoal = false },
            title = {
                Text(
                    "DEFAULT YEARLY GOAL (\$)",
                    color = Graphite,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.Black
                )
            },
            text = {
                Column {
                    Text(
                        "Please set your annual yearly revenue goal.",
                        color = StealGray,
                        fontSize = AppTextSizes.button
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Edits only change the draft string; nothing is parsed until SAVE GOAL. On
                    // save, toLongOrNull accepts whole numbers only, so "5000" sends 500000 cents,
                    // while blank text, decimals such as "50.5", or letters fall back to the fixed
                    // 72321 before the same times-100 conversion. Cancel and dismiss close without
                    // calling onUpdateGoal and leave the draft as typed.
                    TextField(
                        value = editedGoalValue,
                        onValueChange = { editedGoalValue = it },
                        label = { Text("Goal Amount Dollars", fontSize = AppTextSizes.button) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = Graphite,
                            unfocusedTextColor = Graphite,
                            focusedContainerColor = Matte,
                            unfocusedContainerColor = Matte,
                            focusedIndicatorColor = SafetyYellow
                        )
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val dollars = editedGoalValue.toLongOrNull() ?: 72321L
                        onUpdateGoal(com.solsaza.logic.Money.fromCents(dollars * 100))
                        showEditGoal = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = SafetyYellow, contentColor = Matte)
                ) {
                    // Saving closes the dialog after the callback returns, whether the text parsed
                    // or the fallback was used.
                    Text("SAVE GOAL", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditGoal = false }) {
                    Text("CANCEL", color = StealGray, fontWeight = FontWeight.Bold)
                }
            },
            containerColor = com.welbelix.solsaza.ui.theme.SteelCard,
            titleContentColor = GraphiteText
        )
    }
}

/**
 * Draws one full-width rounded card: a column on the left with a title, a single-line value that
 * ends in an ellipsis when too long, and a subtitle, then an 8dp dot on the right. The one color
 * argument tints both the subtitle and the dot, and compact changes the inner padding from 16dp to
 * 12dp.
 */
@Composable
fun StatusCard(
    title: String,
    value: String,
    subtitle: String,
    color: Color,
    compact: Boolean = false
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = SteelCard),
        shape = RoundedCornerShape(16.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(if (compact) 12.dp else 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take all the width the dot does not need, which
            // keeps the dot pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = StealGray,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    value,
                    color = Graphite,
                    fontSize = if (compact) AppTextSizes.button else AppTextSizes.button,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 4.dp),
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                Text(
                    subtitle,
                    color = color,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.Medium
                )
            }
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(color = color, shape = RoundedCornerShape(4.dp))
            )
        }
    }
}

/**
 * Lays out an icon in a faint yellow 32dp square, a bold label over a dim description, and the
 * value pushed to the far right. The left group takes weight 1f, so a long label or description
 * squeezes that group while the value keeps its full width.
 */
@Composable
fun MetricRow(
    label: String,
    value: String,
    icon: ImageVector,
    description: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(color = SafetyYellow.copy(alpha = 0.1f), shape = RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null, so the icon is treated as decorative and the label
                // text carries the meaning.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = SafetyYellow,
                    modifier = Modifier.size(18.dp)
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    label,
                    color = GraphiteText,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    description,
                    color = TextDim,
                    fontSize = AppTextSizes.button
                )
            }
        }
        Text(
            value,
            color = SafetyYellow,
            fontSize = AppTextSizes.button,
            fontWeight = FontWeight.Black
        )
    }
}
