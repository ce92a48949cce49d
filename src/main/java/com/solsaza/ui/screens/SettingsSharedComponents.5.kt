package com.solsaza.ui.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import com.solsaza.ui.IndInputDefaults

// Schedule row: a labelled value field with a unit slot and an optional trailing slot.
// Any IME action runs onImeAction; edits are dropped while the row is read-only.
@Composable
fun SettingsFieldScheduleRow(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    customInvalid: Boolean = false,
    customError: String? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    onImeAction: (() -> Unit)? = null,
    unitSlot: @Composable () -> Unit,
    endSlot: @Composable () -> Unit = {},
    onValueChange: (String) -> Unit
) {
    val keyboardOptions = KeyboardOptions(
        keyboardType = keyboardType,
        capitalization = capitalization,
    )
    // Remembered per onImeAction, so the same handler is reused until the callback changes; a null
    // callback turns every IME action into a no-op.
    val keyboardActions = KeyboardActions(
        onAny = remember<KeyboardActionScope.() -> Unit>(onImeAction) { { onImeAction?.invoke() } }
    )
    // Keyed on readOnly as well as the callback: if the key were only onValueChange, the lambda
    // would keep the readOnly value it captured first and would keep forwarding or dropping edits
    // after the flag flips.
    val safeOnValueChange = remember(readOnly, onValueChange) {
        { next: String ->
            if (!readOnly) {
                onValueChange(next)
            }
        }
    }
    // The guard still drops edits even if the layout emits changes while readOnly is set.
    IndInputDefaults.UnboxedSettingsFieldScheduleLayout(
        label = label,
        value = value,
        onValueChange = safeOnValueChange,
        modifier = modifier,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        readOnly = readOnly,
        isError = customInvalid,
        unitSlot = unitSlot,
        endSlot = endSlot,
    )
}
