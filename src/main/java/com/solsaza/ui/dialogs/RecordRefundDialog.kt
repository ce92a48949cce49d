/*
 * Shows a modal dialog for recording a refund against a known refundable balance. The amount field
 * starts prefilled with the whole balance, and the user picks one of four payment methods from
 * radio rows. Record parses the typed amount at click time and passes it with the chosen method to
 * onConfirm. Nothing here hides the dialog, so the caller must remove it in response to onConfirm
 * or onDismiss. The selected method and the field contents live in remembered state owned by this
 * composable.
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
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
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
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.MoneyFormat
import com.solsaza.logic.financial.PaymentMethod
import com.solsaza.logic.model.Money
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.textDim
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes

@Composable
@Suppress("LongMethod")
fun RecordRefundDialog(
    refundableBalance: Money,
    onDismiss: () -> Unit,
    onConfirm: (Money, PaymentMethod) -> Unit,
) {
    // Starts at NONE, so confirming without touching the radios reports an unspecified method. It
    // is not keyed to refundableBalance, so the choice survives a balance change.
    var paymentMethod by remember { mutableStateOf(PaymentMethod.NONE) }
    // Keyed on refundableBalance, so a new balance from the caller resets the field to that
    // balance and drops whatever the user had typed.
    var amountField by remember(refundableBalance) {
        mutableStateOf(
            InputFieldState(
                value = Money.formatForInput(refundableBalance),
                label = UiCopy.Quote.refundAmountLabel,
            ),
        )
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                UiCopy.Quote.recordRefundDialogTitle,
                fontWeight = FontWeight.Bold,
                fontSize = AppTextSizes.button,
            )
            // The balance is shown with MoneyFormat for display, while the field above is
            // prefilled with Money.formatForInput, so the two renderings may differ.
            Text(
                UiCopy.Quote.recordRefundAvailable(MoneyFormat.format(refundableBalance)),
                color = textDim,
                fontSize = AppTextSizes.sm,
            )
            // Each edit replaces the whole InputFieldState, which recomposes the field. The
            // decimal keyboard only suggests numeric input and does not restrict what can be
            // pasted.
            IndInputDefaults.OutlinedInputField(
                state = amountField,
                onValueChange = { amountField = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            Text(
                UiCopy.Quote.paymentMethodLabel,
                fontSize = AppTextSizes.sm,
                color = textDim,
            )
            // Each row compares its own constant with the current method, so exactly one radio
            // shows as selected at a time.
            refundMethodOption(paymentMethod == PaymentMethod.CASH, UiCopy.Quote.paymentMethodCash) {
                paymentMethod = PaymentMethod.CASH
            }
            refundMethodOption(
                paymentMethod == PaymentMethod.CREDIT_CARD,
                UiCopy.Quote.paymentMethodCreditCard,
            ) {
                paymentMethod = PaymentMethod.CREDIT_CARD
            }
            refundMethodOption(
                paymentMethod == PaymentMethod.BANK_TRANSFER,
                UiCopy.Quote.paymentMethodBankTransfer,
            ) {
                paymentMethod = PaymentMethod.BANK_TRANSFER
            }
            // NONE is offered as an explicit row, so a user who picked a method can return to
            // unspecified.
            refundMethodOption(
                paymentMethod == PaymentMethod.NONE,
                UiCopy.Quote.paymentMethodUnspecified,
            ) {
                paymentMethod = PaymentMethod.NONE
            }
            Spacer(Modifier.height(4.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel routes to the same onDismiss as a tap outside the dialog or the back
                // action, so the caller cannot tell them apart.
                Button(
                    onClick = onDismiss,
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text(UiCopy.Actions.cancel) }
                Spacer(Modifier.padding(horizontal = 8.dp))
                // The text is parsed only on press, not per keystroke. A rejected amount gives no
                // feedback and leaves the dialog open. For example, "0" yields 0 cents and nothing
                // is reported.
                Button(
                    onClick = {
                        val refund = Money.parseFromInput(amountField.text)
                        // Zero or negative amounts are ignored
                        if (refund.cents <= 0L) return@Button
                        onConfirm(refund, paymentMethod)
                    },
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) { Text(UiCopy.Actions.record) }
            }
        }
    }
}

/**
 * A radio row with a label. Only the RadioButton handles taps. The Row has no click modifier, so
 * tapping the label text does not select the option.
 */
@Composable
private fun refundMethodOption(
    selected: Boolean,
    label: String,
    onSelect: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label, fontSize = AppTextSizes.button)
    }
}
