package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.welbelix.solsaza.ui.MoneyFormat
import com.welbelix.solsaza.ui.ElectricCyan
import com.welbelix.solsaza.ui.GraphiteText
import com.welbelix.solsaza.ui.TextDim
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.RevenueMetrics
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.theme.AppTextSizes

/**
 * Shows the current goal formatted by currencyFormat, with "Edit goal" pinned to the right end of
 * the row.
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
        // Weight 1 lets this column take only the width left after "Edit goal" is measured. A long
        // formatted goal then wraps here instead of pushing the label out of the row.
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

@Composable
fun GoalEditContent(goalField: MutableState<InputFieldState>) {
    Column {
        Text(
            text = "Set your annual gross revenue target. All projections and velocity metrics will scale to this value.",
            color = TextDim,
            fontSize = AppTextSizes.button
        )
        Spacer(modifier = Modifier.height(16.dp))

        // The filter keeps digits only, whatever the keyboard offers or the user pastes, so
        // "$120,000.50" becomes "12000050". Separators, a decimal point and a minus sign never
        // reach the state. Each accepted change replaces goalField.value, and the caller owns that
        // state.
        IndInputDefaults.OutlinedInputField(
            state = goalField.value,
            onStateChange = { goalField.value = it },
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
