package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbelix.solsaza.ui.getCardElevated
import com.welbelix.solsaza.ui.getGraphiteText
import com.welbelix.solsaza.ui.getTextDim
import com.solsaza.logic.RevenueMetrics
import com.solsaza.logic.model.Money
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes


@Composable
private fun GoalSaveButton(
    goalField: MutableState<InputFieldState>,
    metrics: RevenueMetrics,
    onUpdateGoal: (Money) -> Unit,
    showGoalEditor: MutableState<Boolean>
) {
    // The handler is rebuilt only when goalField, metrics or onUpdateGoal change, so the fallback
    // always reads the latest goal.
    val onSaveGoal = remember(goalField, metrics, onUpdateGoal) {
        {
            // Text that does not parse as a number, such as "" or "12a", falls back to the current
            // goal, so saving keeps it unchanged. "1500.5" is saved as 1500.5.
            val newGoal = goalFieldState(goalField).value.toDoubleOrNull() ?: metrics.revenueGoal.amountAsDouble
            onUpdateGoal(Money.fromDouble(newGoal))
            setShowGoalEditor(showGoalEditor, false)
            // Ends the lambda with Unit so it matches onClick's () -> Unit, whatever
            // setShowGoalEditor returns.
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
    // Created once with no keys and kept for as long as this button stays in the composition.
    val onCancelGoal = remember { {
        setShowGoalEditor(showGoalEditor, false)
        Unit
    } }
    Button(
        onClick = onCancelGoal,
        colors = SolsaZaFilledPrimaryButtonColors()
    ) { ButtonCancelLabel() }
}

@Composable
fun StatusCard(title: String, value: String, subtitle: String, color: Color, compact: Boolean = false) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = getCardElevated()),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // Compact mode trims padding from 18dp to 14dp and the value text from 20sp to 16sp.
        Column(modifier = Modifier.padding(if (compact) 14.dp else 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = color, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold, letterSpacing = 0.15.sp)
            Spacer(modifier = Modifier.height(4.dp))
            Text(value, color = getGraphiteText(), fontSize = if (compact) 16.sp else 20.sp, fontWeight = FontWeight.Black)
            Text(subtitle, color = getTextDim().copy(alpha = 0.7f), fontSize = AppTextSizes.button)
        }
    }
}
