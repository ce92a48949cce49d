/*
 * Shows a Compose dialog that records a payment against an outstanding balance, either as paid in
 * full or as a partial amount with a new due date for the rest. The dialog holds its own
 * remembered state: the full-or-partial choice, the payment method, the amount text, the due date
 * as an ISO string and whether the date picker is open. The date picker is a separate dialog
 * composed after the main one, and it writes the chosen date back into the shared ISO string.
 * Confirm sends the result to one of two callbacks and never calls onDismiss itself.
 */
package com.solsaza.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.solsaza.core.OpsDates
import com.solsaza.logic.DateDisplayStyle
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.MoneyFormat
import com.solsaza.logic.financial.PaymentMethod
import com.solsaza.logic.model.Money
import com.solsaza.ui.AppDateFormat
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Record a payment against an outstanding balance:
 * - [RecordPaymentDialogMode.CHOOSE]: lets the user pick paid in full or partial.
 * - [RecordPaymentDialogMode.PAID_IN_FULL_ONLY]: confirm the full outstanding amount as paid.
 * - [RecordPaymentDialogMode.PARTIAL_ONLY]: partial amount + balance due date.
 */
@Composable
fun RecordPaymentDialog(
    outstandingBalance: Money,
    dateDisplayStyle: DateDisplayStyle,
    mode: RecordPaymentDialogMode = RecordPaymentDialogMode.CHOOSE,
    onDismiss: () -> Unit,
    onConfirmPaidInFull: (PaymentMethod) -> Unit,
    onConfirmPartial: (payment: Money, balanceDueByIso: String, paymentMethod: PaymentMethod) -> Unit,
) {
    // Keyed on mode, so a new mode resets the choice. PARTIAL_ONLY forces PARTIAL, while CHOOSE
    // starts on paid in full like PAID_IN_FULL_ONLY.
    var choice by remember(mode) {
        mutableStateOf(
            when (mode) {
                RecordPaymentDialogMode.PARTIAL_ONLY -> RecordPaymentChoice.PARTIAL
                RecordPaymentDialogMode.PAID_IN_FULL_ONLY, RecordPaymentDialogMode.CHOOSE ->
                    RecordPaymentChoice.PAID_IN_FULL
            },
        )
    }
    // Starts as NONE, shown as "Not specified". It has no key, so it keeps its value when mode or
    // balance changes.
    var paymentMethod by remember { mutableStateOf(PaymentMethod.NONE) }
    // Prefilled with the whole outstanding balance in input format, so a partial payment starts
    // from the full amount. Keyed on outstandingBalance, so a new balance throws away the typed
    // text.
    var amountField by remember(outstandingBalance) {
        mutableStateOf(
            InputFieldState(
                Money.formatForInput(outstandingBalance),
                label = "Payment amount",
            ),
        )
    }
    // Held as an ISO string because that is what onConfirmPartial receives. It defaults to 30 days
    // from today and is not reset when mode or balance changes.
    var balanceDueByIso by remember { mutableStateOf(defaultBalanceDueByIso()) }
    var showDueDatePicker by remember { mutableStateOf(false) }
    // Remembered once so the same zone turns the initial date into picker millis and the picked
    // millis back into a date. Mixing zones could shift the date by a day.
    val zone = remember { OpsDates.systemTimeZone() }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only CHOOSE gets the generic title. The two fixed modes name their outcome directly.
            val title =
                when (mode) {
                    RecordPaymentDialogMode.PAID_IN_FULL_ONLY -> "Paid in full"
                    RecordPaymentDialogMode.PARTIAL_ONLY -> "Partial payment"
                    RecordPaymentDialogMode.CHOOSE -> "Record payment"
                }
            Text(title, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
            Text(
                UiCopy.Quote.recordPaymentOutstanding(MoneyFormat.format(outstandingBalance)),
                fontSize = AppTextSizes.sm,
                color = textDim,
            )

            // The radio rows appear only in CHOOSE. PAID_IN_FULL_ONLY shows a confirmation line
            // instead, and PARTIAL_ONLY shows neither because its choice is already fixed.
            if (mode == RecordPaymentDialogMode.CHOOSE) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    RadioButton(
                        selected = choice == RecordPaymentChoice.PAID_IN_FULL,
                        onClick = { choice = RecordPaymentChoice.PAID_IN_FULL },
                    )
                    Text("Paid in full", fontSize = AppTextSizes.button)
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    RadioButton(
                        selected = choice == RecordPaymentChoice.PARTIAL,
                        onClick = { choice = RecordPaymentChoice.PARTIAL },
                    )
                    Text("Partial payment", fontSize = AppTextSizes.button)
                }
            } else if (mode == RecordPaymentDialogMode.PAID_IN_FULL_ONLY) {
                Text(
                    UiCopy.Quote.recordPaidInFullConfirm(MoneyFormat.format(outstandingBalance)),
                    fontSize = AppTextSizes.sm,
                    color = textDim,
                )
            }

            // Each row compares its own value with paymentMethod, so exactly one radio is selected
            // at any time.
            Text("Payment method", fontSize = AppTextSizes.sm, color = textDim)
            paymentMethodOption(paymentMethod == PaymentMethod.CASH, "Cash") {
                paymentMethod = PaymentMethod.CASH
            }
            paymentMethodOption(paymentMethod == PaymentMethod.CREDIT_CARD, "Credit card") {
                paymentMethod = PaymentMethod.CREDIT_CARD
            }
            paymentMethodOption(paymentMethod == PaymentMethod.BANK_TRANSFER, "Bank transfer") {
                paymentMethod = PaymentMethod.BANK_TRANSFER
            }
            paymentMethodOption(paymentMethod == PaymentMethod.NONE, "Not specified") {
                paymentMethod = PaymentMethod.NONE
            }

            // This condition must match the `partial` check in the confirm handler. Otherwise the
            // amount and date fields could be hidden while still being used, or shown and then
            // ignored.
            if (mode == RecordPaymentDialogMode.PARTIAL_ONLY || choice == RecordPaymentChoice.PARTIAL) {
                IndInputDefaults.OutlinedInputField(
                    state = amountField,
                    onValueChange = { amountField = it },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The weight lets the label and date column take the free width, which keeps
                    // the Change button at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text("Balance due by", fontSize = AppTextSizes.sm, color = textDim)
                        Text(
                            AppDateFormat.formatStoredIsoDateForDisplay(balanceDueByIso, dateDisplayStyle),
                            fontSize = AppTextSizes.button,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // Only sets the flag. The picker itself is composed below, outside this
                    // Dialog.
                    Button(onClick = { showDueDatePicker = true }, colors = SolsaZaFilledPrimaryButtonColors()) {
                        Text(UiCopy.Actions.change)
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                Button(onClick = onDismiss, colors = SolsaZaFilledPrimaryButtonColors()) { Text(UiCopy.Actions.cancel) }
                Spacer(Modifier.padding(horizontal = 8.dp))
                // In partial mode the amount is parsed when Confirm is pressed, not while typing.
                // If it comes out at zero cents or less, the click does nothing and the dialog
                // stays open. In full mode only the payment method is passed on, because the
                // amount is the whole outstanding balance.
                Button(
                    onClick = {
                        val partial = mode == RecordPaymentDialogMode.PARTIAL_ONLY || choice == RecordPaymentChoice.PARTIAL
                        if (partial) {
                            val typed = Money.parseFromInput(amountField.text)
                            if (typed.cents > 0L) {
                                onConfirmPartial(typed, balanceDueByIso, paymentMethod)
                            }
                        } else {
                            onConfirmPaidInFull(paymentMethod)
                        }
                    },
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) {
                    Text(UiCopy.Actions.confirm)
                }
            }
        }
    }

    // Composed as a sibling of the main Dialog, so both windows are shown while the flag is true.
    if (showDueDatePicker) {
        // If the stored string fails to parse, the picker opens on the default due date instead of
        // throwing.
        val initialDate =
            runCatching { LocalDate.parse(balanceDueByIso) }
                .getOrElse { LocalDate.parse(defaultBalanceDueByIso()) }
        val pickerState =
            rememberDatePickerState(
                initialSelectedDateMillis = OpsDates.materialPickerInitialMillis(initialDate, zone),
            )
        // With no selection, selectedDateMillis is null and the old due date stays. Done and
        // Cancel both close the picker.
        DatePickerDialog(
            onDismissRequest = { showDueDatePicker = false },
            confirmButton = {
                Button(
                    onClick = {
                        pickerState.selectedDateMillis?.let { millis ->
                            balanceDueByIso = OpsDates.localDateFromMaterialPickerSelection(millis, zone).toString()
                        }
                        showDueDatePicker = false
                    },
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text(UiCopy.Actions.done) }
            },
            dismissButton = {
                Button(onClick = { showDueDatePicker = false }, colors = SolsaZaFilledPrimaryButtonColors()) { Text(UiCopy.Actions.cancel) }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * One labelled radio row. The caller passes both the selected state and the setter, so the row
 * holds no state of its own.
 */
@Composable
private fun paymentMethodOption(selected: Boolean, label: String, onSelect: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label, fontSize = AppTextSizes.button)
    }
}

/**
 * Parses today's stored ISO date and adds a DatePeriod of 30 days. Month and year ends roll over
 * through kotlinx-datetime, for example a date late in one month lands in the next.
 */
private fun defaultBalanceDueByIso(): String {
    val today = LocalDate.parse(AppDateFormat.todayIsoForStorage())
    return today.plus(DatePeriod(days = 30)).toString()
}
