/*
 * Shows the expense log and lets the user add or delete entries through an ExpenseRegistry.
 * ExpenseScreen reads and sorts the entries once per dataRevision, then draws a summary card, two
 * add buttons and one card per entry. Each dialog checks its input, writes through the registry,
 * closes itself and only then calls onRefresh, because the cached list is re-read only when the
 * caller bumps dataRevision. QuoteLinkPicker supplies an optional quote id to both dialogs from
 * ClientManager. ExpenseDialog, ExpenseCard and ExpenseLine are shared layout pieces.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.MoneyFormat
import com.solsaza.logic.ProfileDateFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.model.Money
import com.solsaza.ui.DeleteIconButton
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.SolsaZaDialogChrome
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.UiCopy
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.reports.TierReportPrintHtml
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import com.welbelix.solsaza.ReportWebViewPrinter

/**
 * Expense log: deductions per year and per category, the ledger with delete, and dialogs that add
 * a general expense or a mileage trip through [expenseRegistry]. Entries are dated today. After
 * each change [onRefresh] reloads the registries, which bumps [dataRevision] and re-reads the list.
 */
@Composable
fun ExpenseScreen(
    expenseRegistry: ExpenseRegistry,
    dataRevision: Int,
    onGoToDashboard: () -> Unit,
    onGoToFinancials: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The context is captured during composition so the print click handler can pass it to
    // ReportWebViewPrinter.
    val context = LocalContext.current
    // The current year is read once per composition and drives two things: the year list and the
    // deduction total on the printed report.
    val year = OpsDates.today().year
    // The list is cached until dataRevision or the registry instance changes, so a registry write
    // by itself does not redraw it. Sorting compares the date strings, and entries added here
    // store dates from ProfileDateFormat.todayIsoForStorage.
    val entries = remember(dataRevision, expenseRegistry) {
        expenseRegistry.getAllEntries().sortedByDescending { it.date }
    }
    // Years that have entries, newest first; the current year is always listed.
    val years = remember(entries, year) {
        (listOf(year) + entries.mapNotNull { it.date.trim().take(4).toIntOrNull() }).distinct().sortedDescending()
    }
    // The dialog fields are declared inside the if blocks below, so they leave composition when a
    // flag goes false. Each reopening therefore starts with empty fields, no error and category
    // OTHER.
    var showExpenseDialog by remember { mutableStateOf(false) }
    var showMileageDialog by remember { mutableStateOf(false) }

    // The print action sends the whole cached ledger, across all years, to TierReportPrintHtml. It
    // pairs that ledger with the current year's deduction total only.
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Expenses",
                onReturnToDashboard = onGoToDashboard,
                onBack = onGoToFinancials,
                actions = {
                    IconButton(
                        onClick = {
                            ReportWebViewPrinter.printHtml(
                                context,
                                "N78-Ops — Expenses",
                                TierReportPrintHtml.buildExpensePrintBody(entries, expenseRegistry.getTotalDeductionsForYear(year)),
                            )
                        },
                    ) {
                        Icon(Icons.Default.Print, contentDescription = UiCopy.Actions.print)
                    }
                },
            )
        },
    ) { padding ->
        ProfessionalBackground {
            // The Scaffold padding is applied first to keep content clear of the top bar. The 16dp
            // padding comes after verticalScroll, so it scrolls along with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The summary lists one deduction line per year, newest first, then nonzero
                // category totals, then the grand total. For example, entries dated in 2023 and
                // 2025 viewed in 2025 give lines for 2025 and 2023.
                ExpenseCard {
                    years.forEach { y ->
                        ExpenseLine(UiCopy.Expense.totalDeductionsLabel(y), MoneyFormat.formatUsd(expenseRegistry.getTotalDeductionsForYear(y)))
                    }
                    // Category totals cover every year.
                    ExpenseRegistry.ExpenseCategory.entries.forEach { category ->
                        val total = expenseRegistry.getTotalByCategory(category)
                        // Exact comparison with 0.0 hides categories that sum to zero. Any other
                        // total, including a negative one, is shown.
                        if (total != 0.0) {
                            ExpenseLine(UiCopy.Expense.categoryDisplay(category.name), MoneyFormat.formatUsd(total))
                        }
                    }
                    // The grand total comes from getGrandTotalDeductions, not from summing the
                    // lines above it.
                    ExpenseLine("All years", MoneyFormat.formatUsd(expenseRegistry.getGrandTotalDeductions()))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { showExpenseDialog = true }) { Text(UiCopy.Expense.addExpense) }
                    TextButton(onClick = { showMileageDialog = true }) { Text(UiCopy.Expense.addMileage) }
                }
                // The placeholder sits under the add buttons so those buttons stay reachable when
                // the list is empty.
                if (entries.isEmpty()) {
                    Text("(No entries)", color = textDim, fontSize = AppTextSizes.sm)
                }
                // Each row shows the stored entry as is; the amount on the right is e.rawAmount.
                entries.forEach { e ->
                    ExpenseCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(e.vendor, color = graphiteText, fontSize = AppTextSizes.md, fontWeight = FontWeight.SemiBold)
                                // The stored date is rendered in the profile's current
                                // dateDisplayStyle. This is read from ProfileManager on each
                                // recomposition, so a style change shows on the next redraw.
                                Text(
                                    "${ProfileDateFormat.formatStoredIsoDate(e.date, ProfileManager.profile.dateDisplayStyle)} · ${UiCopy.Expense.categoryDisplay(e.category.name)}",
                                    color = textDim,
                                    fontSize = AppTextSizes.sm,
                                )
                                if (e.description.isNotBlank()) {
                                    Text(e.description, color = textDim, fontSize = AppTextSizes.sm)
                                }
                                // The quote line appears only when the entry carries a quote id.
                                e.quoteId?.let { Text(UiCopy.Expense.linkedQuoteLine(it), color = textDim, fontSize = AppTextSizes.sm) }
                            }
                            Text(MoneyFormat.formatUsd(e.rawAmount), color = graphiteText, fontSize = AppTextSizes.md, fontWeight = FontWeight.SemiBold)
                            // Deletion happens at once on click, with no confirm step here.
                            // onRefresh follows so the cached list is read again without the
                            // entry.
                            DeleteIconButton(
                                onClick = {
                                    expenseRegistry.deleteExpense(e.id)
                                    onRefresh()
                                },
                                contentDescription = UiCopy.Expense.deleteExpenseHold,
                            )
                        }
                    }
                }
            }
        }
    }

    if (showExpenseDialog) {
        var vendor by remember { mutableStateOf(InputFieldState(label = UiCopy.Expense.vendorOrStore)) }
        var amount by remember { mutableStateOf(InputFieldState(label = UiCopy.Expense.amountUsd)) }
        var notes by remember { mutableStateOf(InputFieldState(label = UiCopy.Expense.notesOptional)) }
        // OTHER is the preselected category until the user picks one from the menu.
        var category by remember { mutableStateOf(ExpenseRegistry.ExpenseCategory.OTHER) }
        var categoryMenuOpen by remember { mutableStateOf(false) }
        var quoteId by remember { mutableStateOf<String?>(null) }
        // An empty string means no error. Editing vendor or amount clears it; editing notes does
        // not.
        var error by remember { mutableStateOf("") }
        ExpenseDialog(
            title = UiCopy.Expense.newExpenseTitle,
            error = error,
            onDismiss = { showExpenseDialog = false },
            onConfirm = {
                // "$" and "," are stripped, so "$1,250.50" reads as 1250.50.
                val value = amount.value.trim().replace("$", "").replace(",", "").toDoubleOrNull() ?: 0.0
                when {
                    // The checks run in order and only the first failure is shown. For example, a
                    // blank vendor with amount "abc" reports the vendor error. A named vendor with
                    // "abc" parses to null, falls back to 0.0 and reports the amount error.
                    vendor.value.isBlank() -> error = UiCopy.Expense.errVendorRequired
                    value <= 0.0 -> error = UiCopy.Expense.errAmountPositive
                    else -> {
                        // The entry is dated today in storage format. Notes are passed even when
                        // blank, and quoteId is null unless a quote was picked.
                        expenseRegistry.addGeneralExpense(
                            ProfileDateFormat.todayIsoForStorage(),
                            vendor.value,
                            category,
                            value,
                            notes.value,
                            quoteId,
                        )
                        // The dialog closes before onRefresh, so the refreshed screen composes
                        // without it.
                        showExpenseDialog = false
                        onRefresh()
                    }
                }
            },
        ) {
            IndInputDefaults.OutlinedInputField(
                state = vendor,
                onValueChange = { vendor = it; error = "" },
                placeholder = UiCopy.Expense.generalBusinessPlaceholder,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(UiCopy.Expense.category, color = textDim, fontSize = AppTextSizes.sm)
                TextButton(onClick = { categoryMenuOpen = true }) { Text(UiCopy.Expense.categoryDisplay(category.name)) }
                // The menu lists every ExpenseCategory in declaration order. Picking one sets the
                // category and closes the menu.
                DropdownMenu(expanded = categoryMenuOpen, onDismissRequest = { categoryMenuOpen = false }) {
                    ExpenseRegistry.ExpenseCategory.entries.forEach { c ->
                        DropdownMenuItem(
                            text = { Text(UiCopy.Expense.categoryDisplay(c.name)) },
                            onClick = { category = c; categoryMenuOpen = false },
                        )
                    }
                }
            }
            IndInputDefaults.OutlinedInputField(
                state = amount,
                onValueChange = { amount = it; error = "" },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // The picker writes straight into this dialog's quoteId; choosing the first item sets
            // it back to null.
            QuoteLinkPicker(quoteId) { quoteId = it }
            // Notes are multi-line and optional, so no validation touches them.
            IndInputDefaults.OutlinedInputField(state = notes, onValueChange = { notes = it }, singleLine = false)
        }
    }

    if (showMileageDialog) {
        var destination by remember { mutableStateOf(InputFieldState(label = UiCopy.Expense.destinationOrPurpose)) }
        var miles by remember { mutableStateOf(InputFieldState(label = UiCopy.Expense.milesDriven)) }
        var quoteId by remember { mutableStateOf<String?>(null) }
        var error by remember { mutableStateOf("") }
        ExpenseDialog(
            title = UiCopy.Expense.newMileageTitle,
            error = error,
            onDismiss = { showMileageDialog = false },
            onConfirm = {
                val milesValue = miles.value.trim().replace(",", "").toDoubleOrNull() ?: 0.0
                when {
                    destination.value.isBlank() -> error = UiCopy.Expense.errDestinationRequired
                    // Only commas are stripped here, not "$". "1,200" reads as 1200.0, while "12
                    // mi" fails to parse, becomes 0.0 and reports the miles error.
                    milesValue <= 0.0 -> error = UiCopy.Expense.errMilesPositive
                    else -> {
                        // The registry receives miles, not a dollar amount, together with today's
                        // storage date.
                        expenseRegistry.addMileageExpense(ProfileDateFormat.todayIsoForStorage(), destination.value, milesValue, quoteId)
                        showMileageDialog = false
                        onRefresh()
                    }
                }
            },
        ) {
            IndInputDefaults.OutlinedInputField(state = destination, onValueChange = { destination = it; error = "" })
            IndInputDefaults.OutlinedInputField(
                state = miles,
                onValueChange = { miles = it; error = "" },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // The note shows the profile's mileageRate, converted through Money.fromDouble and
            // formatted. It is read when the dialog composes.
            Text(
                UiCopy.Expense.mileageRateNote(MoneyFormat.format(Money.fromDouble(ProfileManager.profile.mileageRate))),
                color = textDim,
                fontSize = AppTextSizes.sm,
            )
            QuoteLinkPicker(quoteId) { quoteId = it }
        }
    }
}

// Optional link to one quote of an active client; the first choice clears the link.
@Composable
private fun QuoteLinkPicker(quoteId: String?, onPick: (String?) -> Unit) {
    // Open state is local to each picker, so the two dialogs never share it.
    var open by remember { mutableStateOf(false) }
    // The choices are built once when the picker enters composition and are not keyed. Reopening a
    // dialog rebuilds them, but client changes made while it is open are not seen. Each choice
    // pairs a quote id with its client's display name, and archived clients and archived quotes
    // are skipped.
    val choices = remember {
        ClientManager.getAllClients()
            .filter { !it.isArchived }
            .flatMap { client -> client.quotes.filter { !it.isArchived }.map { it.quoteId to client.displayName } }
    }
    Text(UiCopy.Expense.linkToQuoteOptional, color = textDim, fontSize = AppTextSizes.sm)
    TextButton(onClick = { open = true }) {
        // The button shows the linked quote line when a quote id is set, and the no-link label
        // otherwise.
        Text(quoteId?.let { UiCopy.Expense.linkedQuoteLine(it) } ?: UiCopy.Expense.noQuoteLink)
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        // This item always comes first and passes null, which removes any link.
        DropdownMenuItem(text = { Text(UiCopy.Expense.noQuoteLink) }, onClick = { onPick(null); open = false })
        choices.forEach { (id, clientName) ->
            DropdownMenuItem(
                text = { Text(UiCopy.Expense.quotePickerLine(id, clientName)) },
                onClick = { onPick(id); open = false },
            )
        }
    }
}

/**
 * The dialog frame puts the caller's fields first and the error text under them. Save only calls
 * onConfirm, so validation and closing stay with the caller. Cancel, Back or a tap outside the
 * dialog all call onDismiss.
 */
@Composable
private fun ExpenseDialog(
    title: String,
    error: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    fields: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                fields()
                // The error text is shown only when it is nonempty.
                if (error.isNotEmpty()) {
                    Text(error, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.sm)
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text(UiCopy.Actions.save) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(UiCopy.Actions.cancel) } },
        shape = SolsaZaDialogChrome.dialogShape,
        containerColor = SolsaZaDialogChrome.dialogContainerColor(),
    )
}

/**
 * Rounded, bordered container used for both the summary block and each ledger entry; its children
 * are stacked 4dp apart.
 */
@Composable
private fun ExpenseCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            content()
        }
    }
}

/**
 * The label takes all spare width via weight, which pushes the value to the right edge of the row.
 */
@Composable
private fun ExpenseLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = textDim, fontSize = AppTextSizes.sm)
        Text(value, color = cobaltPrimary, fontSize = AppTextSizes.sm, fontWeight = FontWeight.SemiBold)
    }
}
