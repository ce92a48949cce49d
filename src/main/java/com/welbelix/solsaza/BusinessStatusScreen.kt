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

@Composable
fun BusinessStatusScreen(
    metrics: RevenueMetrics,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onUpdateGoal: (Money) -> Unit = {}
) {
    val currencyFormat = MoneyFormat
    // Shared with the content and both dialog buttons, which open and close the editor.
    val showGoalEditor = remember { mutableStateOf(false) }

    val appContext = LocalContext.current

    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Business status",
                onClose = onReturnToDashboard,
                onBack = onBack,
                printContent = {
                    // Prints the business status report through a WebView
                    IconButton(
                        onClick = remember(appContext, metrics) {
                            {
                                // The enclosing remember is keyed on context and metrics, so a
                                // print always uses the latest metrics.
                                val title = "N78-Ops — Business status"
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
            BusinessStatusContent(padding, currencyFormat, metrics, showGoalEditor)
        }
    }

    // The dialog and its field state exist only while this flag is true, so reopening the editor
    // starts again from the current goal.
    if (showGoalEditor.value) {
        // Keyed on the goal so an updated goal resets the field. The text is the goal truncated to
        // whole units, so 1500.75 shows as "1500".
        val goalField = remember(metrics.revenueGoal) {
            mutableStateOf(
                InputFieldState(
                    value = metrics.revenueGoal.amountAsDouble.toInt().toString(),
                    label = "Yearly Target ($)"
                )
            )
        }
        AlertDialog(
            onDismissRequest = { showGoalEditor.value = false },
            confirmButton = {
                GoalDialogConfirmButton(
                    goalField, metrics, onUpdateGoal, showGoalEditor = showGoalEditor
                )
            },
            dismissButton = { GoalDialogDismissButton(showGoalEditor = showGoalEditor) },
            title = goalDialogTitle,
            text = { GoalDialogTextField(goalField) },
            containerColor = cardElevated
        )
    }
}
