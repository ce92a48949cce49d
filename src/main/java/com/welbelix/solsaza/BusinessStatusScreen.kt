/*
 * Renders a business status screen from a single RevenueMetrics value, with a print action in the
 * top bar and a dialog for editing the yearly revenue goal. BusinessStatusScreen owns one
 * remembered Boolean state. BusinessStatusContent sets it to true when the goal card is tapped,
 * and GoalSaveButton and GoalCancelButton set it back to false. While the flag is true, the screen
 * composes an AlertDialog whose text field state is seeded from the current goal. On save, the
 * field text is parsed and handed to onUpdateGoal as Money. The screen never changes metrics
 * itself, so new figures appear only when the caller recomposes it with a new RevenueMetrics.
 */
package com.welbelix.solsaza

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.welbelix.solsaza.ui.MoneyFormat
import com.welbelix.solsaza.ui.cardElevated
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.RevenueMetrics
import com.solsaza.logic.model.Money
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.CardElevated
import com.welbelix.solsaza.ui.CardStroke
import com.welbelix.solsaza.ui.ElectricCyan
import com.welbelix.solsaza.ui.GraphiteText
import com.welbelix.solsaza.ui.SafetyYellow
import com.welbelix.solsaza.ui.TextDim
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import com.solsaza.ui.IndInputDefaults
import androidx.compose.material3.Button
import androidx.compose.ui.unit.sp
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Print

/**
 * Lays out the top bar and the scrollable body, and shows the goal dialog while showGoalEditor is
 * true. The dialog's confirm and dismiss buttons both receive the same MutableState, so closing
 * the dialog from either button, or by dismissing it outside, clears the one flag the body card
 * also sets.
 */
@Composable
fun BusinessStatusScreen(
    metrics: RevenueMetrics,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onUpdateGoal: (Money) -> Unit = {}
) {
    // MoneyFormat is referenced as an object here, so every section formats amounts through the
    // same instance passed down to the content and header composables.
    val currencyFormat = MoneyFormat
    // Uses remember rather than a saveable state, so the open or closed state of the dialog is
    // held only while this composable stays in the composition.
    val showGoalEditor = remember { mutableStateOf(false) }

    // The current Context is read during composition, because the click lambda below cannot read
    // composition locals when it runs.
    val appContext = LocalContext.current

    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Business status",
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
                actions = {
                    // Prints the business status report through a WebView
                    IconButton(
                        onClick = remember(appContext, metrics) {
                            {
                                // This fixed title goes to the printer together with an HTML body
                                // built from the current metrics.
                                val title = "N78-Ops — Business status"
                                // The enclosing remember is keyed on appContext and metrics. When
                                // metrics change, the click lambda is rebuilt, so printing always
                                // uses the figures currently on screen rather than the ones from
                                // the first composition.
                                ReportWebViewPrinter.printHtml(
                                    appContext,
                                    title,
                                    TierReportPrintHtml.buildBusinessStatusPrintBody(metrics)
                                )
                            }
                        },
                        content = printIconContent
                    )
                }
            )
        }
    ) { padding ->
        ProfessionalBackground {
            // The Scaffold padding is forwarded so the scrolling column starts below the top bar.
            BusinessStatusContent(padding, currencyFormat, metrics, showGoalEditor)
        }
    }

    // The dialog and its field state exist only while the flag is true. Closing it drops the field
    // state, and reopening it seeds the field again from the current goal.
    if (showGoalEditor.value) {
        // Keyed on revenueGoal, so an updated goal reseeds the field. toInt truncates: a goal of
        // 50000.75 appears as "50000".
        val goalField = remember(metrics.revenueGoal) {
            mutableStateOf(
                InputFieldState(
                    value = metrics.revenueGoal.amountAsDouble.toInt().toString(),
                    label = "Yearly Target ($)"
                )
            )
        }
        // Tapping outside the dialog only clears the flag. Nothing is saved unless the confirm
        // button runs onUpdateGoal.
        AlertDialog(
            onDismissRequest = { showGoalEditor.value = false },
            confirmButton = {
                GoalSaveButton(
                    goalField, metrics, onUpdateGoal, showGoalEditor = showGoalEditor
                )
            },
            dismissButton = { GoalCancelButton(showGoalEditor = showGoalEditor) },
            title = goalDialogTitle,
            text = { GoalEditContent(goalField) },
            containerColor = cardElevated
        )
    }
}

/**
 * Kept as a top-level value so the same lambda instance is passed to IconButton on every
 * recomposition.
 */
private val printIconContent: @Composable () -> Unit = { Icon(Icons.Default.Print, contentDescription = UiCopy.Actions.print) }

/**
 * Top-level for the same reason as printIconContent: the dialog receives one unchanging title
 * lambda.
 */
private val goalDialogTitle: @Composable () -> Unit = { Text(UiCopy.BusinessStatus.setRevenueGoal) }

// Body of the business status screen: the financial summary, the revenue
// goal, and the performance figures.
@Composable
private fun BusinessStatusContent(
    padding: PaddingValues,
    currencyFormat: MoneyFormat,
    metrics: RevenueMetrics,
    showGoalEditor: MutableState<Boolean>
) {
    // Applies the Scaffold inner padding first, then the horizontal page margin, so the margin is
    // added inside the area left by the top bar.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(16.dp))

        // 1. FINANCIAL SUMMARY
        Text(
            "Financial summary",
            style = MaterialTheme.typography.labelSmall,
            color = SafetyYellow,
            fontWeight = FontWeight.SemiBold,
            fontSize = AppTextSizes.button,
            modifier = Modifier.padding(bottom = 8.dp, start = 4.dp)
        )

        // The full-width card shows totalQuoted, which is also the denominator of the conversion
        // rate and the numerator of the average further down.
        StatusCard(
            "Total revenue",
            currencyFormat.format(metrics.totalQuoted),
            "All quotes combined",
            SafetyYellow
        )

        Spacer(Modifier.height(12.dp))

        // Both boxes have weight 1f around a fixed 12.dp spacer, so the approved and pending cards
        // split the remaining width equally.
        Row(Modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // compact = true shrinks padding and value text so both cards fit side by side
                // (see StatusCard).
                StatusCard(
                    "Approved (all years)",
                    currencyFormat.format(metrics.approvedRevenue),
                    "Paid & Approved total",
                    MaterialTheme.colorScheme.tertiary,
                    true
                )
            }
            Spacer(Modifier.width(12.dp))
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                StatusCard(
                    "Pending",
                    currencyFormat.format(metrics.pendingRevenue),
                    "Sent & Drafts",
                    MaterialTheme.colorScheme.secondary,
                    true
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // 2. ANNUAL REVENUE GOAL (tap to edit)
        Text(
            "Annual revenue goal",
            style = MaterialTheme.typography.labelSmall,
            color = SafetyYellow,
            fontWeight = FontWeight.SemiBold,
            fontSize = AppTextSizes.button,
            modifier = Modifier.padding(bottom = 8.dp, start = 4.dp)
        )

        // Tapping anywhere on the card opens the goal dialog that BusinessStatusScreen composes
        // while the flag is true.
        Card(
            modifier =
                Modifier.fillMaxWidth()
                    .clickable { setShowGoalEditor(showGoalEditor, true) },
            colors = CardDefaults.cardColors(containerColor = CardElevated),
            shape = RoundedCornerShape(12.dp)
        ) {
            GoalHeaderRow(currencyFormat, metrics)
        }

        // 3. GOALS & PROJECTIONS (Premium Feature)
        if (metrics.isPremium) {
            // Everything from this spacer down to the end of the projections card is composed only
            // when metrics.isPremium is true. The performance card below is shown either way.
            Spacer(Modifier.height(24.dp))
            Text(
                text = "Goals & projections",
                style = MaterialTheme.typography.labelSmall,
                color = ElectricCyan,
                fontWeight = FontWeight.SemiBold,
                fontSize = AppTextSizes.button,
                modifier = Modifier.padding(bottom = 8.dp, start = 4.dp)
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors =
                    CardDefaults.cardColors(
                        containerColor = CardElevated
                    ),
                border = BorderStroke(1.dp, ElectricCyan.copy(alpha = 0.3f)),
                shape = RoundedCornerShape(12.dp)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Progress Header
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                "Progress toward goal",
                                color = TextDim,
                                fontSize = AppTextSizes.button
                            )
                            // toInt truncates toward zero, so 73.9 is shown as "73% of goal".
                            Text(
                                "${metrics.goalPercentComplete.toInt()}% of goal",
                                fontWeight = FontWeight.Black,
                                color = ElectricCyan,
                                fontSize = AppTextSizes.lg
                            )
                        }
                        Text(
                            currencyFormat.format(metrics.revenueGoal),
                            fontWeight = FontWeight.Bold,
                            color = GraphiteText,
                            fontSize = AppTextSizes.button
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    // Main Progress Bar
                    val goalComplete =
                        remember(metrics) {
                            { (metrics.goalPercentComplete / 100.0).toFloat() }
                        }
                    // The progress is passed as a lambda remembered per metrics value, so the
                    // fraction is read when the bar draws. A goalPercentComplete of 73.9 becomes
                    // 0.739f.
                    LinearProgressIndicator(
                        progress = goalComplete,
                        modifier =
                            Modifier.fillMaxWidth().height(8.dp),
                        color = ElectricCyan,
                        trackColor = ElectricCyan.copy(alpha = 0.1f),
                        strokeCap = StrokeCap.Round
                    )

                    Spacer(Modifier.height(16.dp))

                    // Tax & Expense Bridge
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Column {
                            Text("Tax & expenses", color = TextDim, fontSize = AppTextSizes.button)
                            // Money values are added before formatting, so one combined figure is
                            // shown, for example a 1200 tax buffer plus 800 of expenses shown as
                            // 2000.
                            Text(
                                currencyFormat.format(metrics.taxLiabilityBuffer + metrics.totalExpenses),
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = AppTextSizes.md
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("Net profit", color = TextDim, fontSize = AppTextSizes.button)
                            Text(
                                currencyFormat.format(metrics.netProfit),
                                fontWeight = FontWeight.Black,
                                color = MaterialTheme.colorScheme.tertiary,
                                fontSize = AppTextSizes.md
                            )
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                    HorizontalDivider(thickness = 0.5.dp, color = CardStroke.copy(alpha = 0.3f))
                    Spacer(Modifier.height(16.dp))

                    // Monthly Bar Chart
                    val monthlySubtitle = when {
                        // A year above zero selects the year-specific label. Zero or a negative
                        // year falls back to the generic "Monthly revenue" text.
                        metrics.monthlyRevenueYear > 0 ->
                            UiCopy.InsightsHub.monthlyRevenueYear(metrics.monthlyRevenueYear)
                        else -> "Monthly revenue"
                    }
                    Text(
                        monthlySubtitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = TextDim,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = AppTextSizes.button,
                        modifier = Modifier.padding(bottom = 12.dp)
                    )

                    // Graph scaling: the largest amount in the dataset (at least 1) acts as the 100% base
                    val maxAmount = metrics.monthlyRevenue.maxOfOrNull { it.amount.amountAsDouble }?.coerceAtLeast(1.0) ?: 1.0

                    // maxAmount, computed just above, is the largest monthly amount with a floor
                    // of 1.0, and it is 1.0 when the list is empty. This keeps the divisor
                    // non-zero. For monthly amounts of 200, 500 and 0, the bars get height
                    // fractions 0.4, 1.0 and 0.0.
                    Box(
                        modifier =
                            Modifier.fillMaxWidth()
                                .height(100.dp),
                        contentAlignment = Alignment.BottomStart // Crucial: Anchor to bottom
                    ) {
                        // Bottom alignment makes each bar grow upward from a shared baseline, and
                        // SpaceEvenly spreads the columns across the full width whatever the point
                        // count.
                        Row(
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // One column is drawn per point, in list order, so the chart follows
                            // the order of monthlyRevenue.
                            metrics.monthlyRevenue.forEach { point ->
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Bars are a fixed 16.dp wide, and their height is the month's
                                    // share of maxAmount. A month whose amount is not positive is
                                    // drawn in faint grey instead of cyan.
                                    Box(
                                        modifier =
                                            Modifier.width(16.dp)
                                                // Scaling: (current amount / highest amount of period)
                                                .fillMaxHeight((point.amount.amountAsDouble / maxAmount).toFloat())
                                                .background(
                                                    if (point.amount.isPositive()) ElectricCyan else Color.DarkGray.copy(alpha = 0.2f),
                                                    RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
                                                )
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    // Only the first character of the month name is shown, for
                                    // example "March" becomes "M". This keeps labels within the
                                    // narrow bar column.
                                    Text(point.month.take(1), color = TextDim, fontSize = AppTextSizes.button)
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp))
                    HorizontalDivider(thickness = 0.5.dp, color = CardStroke.copy(alpha = 0.3f))
                    Spacer(Modifier.height(16.dp))

                    // Year-End Projection
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text("Year-end estimate", color = TextDim, fontSize = AppTextSizes.button)
                            // projectedYearEnd is shown as supplied by RevenueMetrics. No
                            // projection is computed in this file.
                            Text(
                                currencyFormat.format(metrics.projectedYearEnd),
                                fontWeight = FontWeight.Black,
                                color = GraphiteText,
                                fontSize = AppTextSizes.xxl
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("Jobs to goal", color = TextDim, fontSize = AppTextSizes.button)
                            // jobsNeededForGoal is shown as plain text from RevenueMetrics, with
                            // no formatting.
                            Text(metrics.jobsNeededForGoal.toString(), fontWeight = FontWeight.Black, color = SafetyYellow, fontSize = AppTextSizes.xl)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // 4. PERFORMANCE (Visible to All)
        Text(
            "Performance",
            style = MaterialTheme.typography.labelSmall,
            color = SafetyYellow,
            fontWeight = FontWeight.SemiBold,
            fontSize = AppTextSizes.button,
            modifier = Modifier.padding(bottom = 8.dp, start = 4.dp)
        )
        // This card is outside the isPremium branch, so every user sees these three rows.
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = CardElevated),
            shape = RoundedCornerShape(12.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                MetricRow(
                    "Active Clients",
                    metrics.clientCount.toString(),
                    Icons.AutoMirrored.Filled.TrendingUp,
                    "Total registered business entities"
                )
                HorizontalDivider(Modifier.padding(vertical = 12.dp), thickness = 0.5.dp, color = CardStroke.copy(alpha = 0.5f))
                // The rate is approvedRevenue divided by totalQuoted, times 100, truncated to an
                // Int. For example, 3000 over 8000 gives 37.5, shown as "37%". When totalQuoted is
                // not positive, the division is skipped and "0%" is shown.
                MetricRow(
                    "Conversion Rate",
                    "${if (metrics.totalQuoted.isPositive()) (metrics.approvedRevenue.amountAsDouble / metrics.totalQuoted.amountAsDouble * 100).toInt() else 0}%",
                    Icons.Filled.BarChart,
                    "Approved vs Total quoted revenue"
                )
                HorizontalDivider(Modifier.padding(vertical = 12.dp), thickness = 0.5.dp, color = CardStroke.copy(alpha = 0.5f))
                // The "average" is totalQuoted divided by clientCount, using Money's division
                // operator. For example, 12000 across 4 clients shows 3000. With zero clients it
                // shows Money.zero() instead of dividing.
                MetricRow(
                    "Avg. Quote Value",
                    if (metrics.clientCount > 0) {
                        currencyFormat.format(metrics.totalQuoted / metrics.clientCount)
                    } else {
                        currencyFormat.format(Money.zero())
                    },
                    Icons.Filled.PieChart,
                    "Revenue density per client"
                )
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Draws the content of the tappable goal card: the formatted goal and a hint on the left, and an
 * "Edit goal" label on the right. The click itself is handled by the enclosing Card in
 * BusinessStatusContent.
 */
@Composable
private fun GoalHeaderRow(
    currencyFormat: MoneyFormat,
    metrics: RevenueMetrics
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the hint text wrap inside the leftover width, so the "Edit goal" label
        // keeps its place at the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = currencyFormat.format(metrics.revenueGoal),
                color = GraphiteText,
                fontSize = AppTextSizes.lg,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Year-to-date progress uses this target on Premium.",
                color = TextDim,
                fontSize = AppTextSizes.button
            )
        }
        Text(
            text = "Edit goal",
            color = ElectricCyan,
            fontSize = AppTextSizes.button,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Renders the dialog body. Each edit replaces goalField.value with the InputFieldState returned by
 * the field. GoalSaveButton later reads that same MutableState, so the field text at the moment of
 * saving is what gets parsed.
 */
@Composable
fun GoalEditContent(goalField: MutableState<InputFieldState>) {
    Column {
        Text(
            text = "Set your annual gross revenue target. All projections and velocity metrics will scale to this value.",
            color = TextDim,
            fontSize = AppTextSizes.button
        )
        Spacer(modifier = Modifier.height(16.dp))

        // The input filter drops every non-digit character, so pasting "12,500" leaves "12500".
        // The number keyboard alone would not stop commas, points or other symbols arriving by
        // paste.
        IndInputDefaults.OutlinedInputField(
            state = goalField.value,
            onValueChange = { goalField.value = it },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType =
                        KeyboardType.Number),
            inputFilter = {
                it.filter { c ->
                    c.isDigit()
                }
            })
    }
}

/**
 * Returns the field state current at call time. GoalSaveButton calls this inside its click lambda,
 * so it reads the text at the moment of the click rather than at composition.
 */
private fun goalFieldState(goalField: MutableState<InputFieldState>): InputFieldState = goalField.value

/**
 * This is the only writer of the dialog flag in this file, used by the goal card, the save button
 * and the cancel button.
 */
private fun setShowGoalEditor(showGoalEditor: MutableState<Boolean>, shown: Boolean) {
    showGoalEditor.value = shown
}

@Composable
private fun ButtonSaveLabel() { Text(UiCopy.BusinessStatus.saveGoal) }

@Composable
private fun ButtonCancelLabel() { Text(UiCopy.Actions.cancel) }

/**
 * Builds the confirm button. The click parses the field text, reports the new goal, and then
 * closes the dialog, in that order.
 */
@Composable
private fun GoalSaveButton(
    goalField: MutableState<InputFieldState>,
    metrics: RevenueMetrics,
    onUpdateGoal: (Money) -> Unit,
    showGoalEditor: MutableState<Boolean>
) {
    // The remember keys are goalField, metrics and onUpdateGoal, so the lambda is rebuilt whenever
    // the fallback goal or the callback changes. showGoalEditor is not a key; the caller passes
    // the same remembered state object each time.
    val onSaveGoal = remember(goalField, metrics, onUpdateGoal) {
        {
            // If the text cannot be parsed as a Double, the current goal is used instead. Because
            // the filter admits only digits, this mainly covers a blank field: "" keeps the
            // existing goal, while "75000" becomes 75000.0.
            val newGoal = goalFieldState(goalField).value.toDoubleOrNull() ?: metrics.revenueGoal.amountAsDouble
            onUpdateGoal(Money.fromDouble(newGoal))
            setShowGoalEditor(showGoalEditor, false)
            // The trailing Unit gives the lambda the () -> Unit type that Button's onClick
            // expects.
            Unit
        }
    }

    Button(
        onClick = onSaveGoal,
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { ButtonSaveLabel() }
}

@Composable
private fun GoalCancelButton(showGoalEditor: MutableState<Boolean>) {
    // remember has no keys, so the lambda captures the state object from the first composition.
    // BusinessStatusScreen passes the same remembered object on every recomposition.
    val onCancelGoal = remember { {
        setShowGoalEditor(showGoalEditor, false)
        Unit
    } }
    Button(
        onClick = onCancelGoal,
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { ButtonCancelLabel() }
}

/**
 * Draws a card with a title, a large value and a dimmed subtitle, all tinted by the given title
 * color. compact selects 14.dp padding and a 16.sp value instead of 18.dp and 20.sp.
 */
@Composable
fun StatusCard(title: String, value: String, subtitle: String, color: Color, compact: Boolean = false) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CardElevated),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(if (compact) 14.dp else 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = color, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold, letterSpacing = 0.15.sp)
            Spacer(modifier = Modifier.height(4.dp))
            // Only the value text size depends on compact. The title and subtitle keep the same
            // sizes in both layouts.
            Text(value, color = GraphiteText, fontSize = if (compact) 16.sp else 20.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = TextDim.copy(alpha = 0.7f), fontSize = AppTextSizes.button)
        }
    }
}

/**
 * Draws one performance line: an icon in a tinted square, the label with its description, and the
 * value at the far end. The icon has a null contentDescription, so the label and description text
 * carry the meaning.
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
        // The weighted inner row takes all the width the value text does not need, so long
        // descriptions wrap there instead of pushing the value off the row.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(color = SafetyYellow.copy(alpha = 0.1f), shape = RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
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
