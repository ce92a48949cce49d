/*
 * Defines the shared styling and building blocks for text inputs. Outlined fields read and write
 * an InputFieldState, taking their label and error from it. Unboxed rows place a label, a
 * BasicTextField value and optional trailing parts in a row over a one-dp underline. The settings,
 * schedule, password and search variants all draw their value through the private UnboxedValue, so
 * text style, cursor color and placeholder behavior change in one place. Colors come from app
 * theme constants; the error color comes from MaterialTheme.
 */
package com.solsaza.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solsaza.logic.InputFieldState
import com.solsaza.logic.withValue
import com.solsaza.ui.theme.AppTextSizes

/**
 * Shared look of the app's input fields: outlined fields for forms and "unboxed" settings rows
 * (label beside the value, a hairline underneath).
 */
object IndInputDefaults {
    /**
     * Corner shape shared by outlined fields and the compact search box.
     */
    val shape: RoundedCornerShape = RoundedCornerShape(10.dp)

    /**
     * Value text style of outlined fields; the unboxed fields use its semibold copy.
     */
    @Composable
    fun valueTextStyle(): TextStyle =
        TextStyle(color = GraphiteText, fontSize = AppTextSizes.inputValue)

    /**
     * Same as valueTextStyle but semibold; every unboxed value uses it.
     */
    @Composable
    fun valueTextStyleProminent(): TextStyle =
        valueTextStyle().copy(fontWeight = FontWeight.SemiBold)

    /**
     * Faint placeholder style, also reused by the unboxed placeholders with their alignment
     * applied.
     */
    @Composable
    fun outlineFieldPlaceholderStyle(): TextStyle =
        TextStyle(color = TextFaint, fontSize = AppTextSizes.inputValue)

    /**
     * Border and label colors; with [isError] the resting border and label already show the error color,
     * [enabled] false shows the text dimmed, [selected] gives the resting border the accent color.
     */
    @Composable
    fun outlinedColors(isError: Boolean = false, enabled: Boolean = true, selected: Boolean = false): TextFieldColors {
        // Read once from the theme so every error branch below uses the same color.
        val error = MaterialTheme.colorScheme.error
        // Error takes precedence over selected on the resting border, so isError true with
        // selected true still shows the error color.
        return OutlinedTextFieldDefaults.colors(
            focusedTextColor = if (enabled) GraphiteText else TextDisabled,
            unfocusedTextColor = if (enabled) GraphiteText else TextDisabled,
            disabledTextColor = TextDisabled,
            focusedContainerColor = CardElevated,
            unfocusedContainerColor = CardElevated,
            disabledContainerColor = CardElevated,
            cursorColor = CobaltPrimary,
            focusedBorderColor = if (isError) error else CobaltPrimary,
            unfocusedBorderColor = if (isError) error else if (selected) CobaltPrimary else CardStroke,
            disabledBorderColor = CardStroke,
            focusedLabelColor = if (isError) error else CobaltPrimary,
            unfocusedLabelColor = if (isError) error else TextDim,
            disabledLabelColor = TextDisabled,
            focusedPlaceholderColor = TextFaint,
            unfocusedPlaceholderColor = TextFaint,
            focusedSupportingTextColor = TextDim,
            unfocusedSupportingTextColor = TextDim,
        )
    }

    /** Field label in the muted label style. */
    @Composable
    fun Label(text: String) {
        // Input label size with medium weight in the muted color; used by both outlined and
        // unboxed fields.
        Text(text, color = TextDim, fontSize = AppTextSizes.inputLabel, fontWeight = FontWeight.Medium)
    }

    /** Label shown above a read-only value or a non-text control. */
    @Composable
    fun MutedLabelAbove(text: String) {
        // Bottom padding of 4dp separates the label from the value placed under it.
        Text(
            text,
            modifier = Modifier.padding(bottom = 4.dp),
            color = TextDim,
            fontSize = AppTextSizes.formLabel,
        )
    }

    /**
     * Outlined field bound to an [InputFieldState]: its label is the outline label and its error
     * message, when set, replaces [supportingText]. Each edit goes through [inputFilter], is cut to
     * [maxLength] and comes back as the state with the new value.
     */
    @Composable
    fun OutlinedInputField(
        state: InputFieldState,
        onValueChange: (InputFieldState) -> Unit,
        modifier: Modifier = Modifier,
        placeholder: String = "",
        isError: Boolean = false,
        singleLine: Boolean = true,
        minLines: Int = 1,
        maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        visualTransformation: VisualTransformation = VisualTransformation.None,
        inputFilter: ((String) -> String)? = null,
        maxLength: Int = 500,
        supportingText: String? = null,
        trailingContent: (@Composable () -> Unit)? = null,
    ) {
        // The field shows an error when the caller forces one or when the state itself has one.
        val showError = isError || state.hasError
        // A state error message replaces the supporting text; with neither set, no help line is
        // shown.
        val help = state.errorMessage ?: supportingText
        // On each edit the filter runs first and the length cap second: with maxLength 5, pasting
        // 12 digits the filter keeps delivers only the first 5. The caller must store the returned
        // state, because the shown value is read from state.
        OutlinedTextField(
            value = state.value,
            onValueChange = { raw ->
                val filtered = inputFilter?.invoke(raw) ?: raw
                onValueChange(state.withValue(filtered.take(maxLength)))
            },
            modifier = modifier,
            textStyle = valueTextStyle(),
            label = if (state.label.isNotBlank()) {
                { Label(state.label) }
            } else null,
            placeholder = if (placeholder.isNotBlank()) {
                { Text(placeholder, style = outlineFieldPlaceholderStyle()) }
            } else null,
            supportingText = if (help != null || trailingContent != null) {
                {
                    // This is built only when there is help text or trailing content; the help
                    // text sits above the trailing content, 2dp apart.
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Help text uses the caption size, so it shows smaller than the value.
                        if (help != null) Text(help, fontSize = AppTextSizes.caption)
                        trailingContent?.invoke()
                    }
                }
            } else null,
            isError = showError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxLines,
            minLines = minLines,
            shape = shape,
            colors = outlinedColors(),
        )
    }

    /**
     * Settings row without a box: [label] at the start (at least [labelMinWidth] wide), the value
     * beside it, then [suffix] and [trailingContent], with a hairline underneath that turns to the
     * error color when [isError]. [placeholder] shows while the value is empty.
     */
    @Composable
    fun UnboxedSettingsField(
        label: String,
        value: String,
        onValueChange: (String) -> Unit,
        modifier: Modifier = Modifier,
        placeholder: String = "",
        suffix: String? = null,
        singleLine: Boolean = true,
        minLines: Int = 1,
        maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
        readOnly: Boolean = false,
        isError: Boolean = false,
        labelMinWidth: Dp? = null,
        trailingContent: (@Composable RowScope.() -> Unit)? = null,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default,
        visualTransformation: VisualTransformation = VisualTransformation.None,
        supportingText: (@Composable () -> Unit)? = null,
        textAlign: TextAlign = TextAlign.Start,
    ) {
        // A Column, so the underline and supporting content stack beneath the row.
        Column(modifier) {
            // The minimum height of 40dp keeps rows even when the value is empty.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty label adds no box or padding, so the value starts at the row's edge.
                if (label.isNotEmpty()) {
                    // labelMinWidth lets several rows line up their values; null means no minimum.
                    Box(Modifier.widthIn(min = labelMinWidth ?: 0.dp).padding(end = 12.dp)) {
                        Label(label)
                    }
                }
                // weight(1f) gives the value all the width left after the label, suffix and
                // trailing content.
                UnboxedValue(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f),
                    placeholder = placeholder,
                    singleLine = singleLine,
                    minLines = minLines,
                    maxLines = maxLines,
                    readOnly = readOnly,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    visualTransformation = visualTransformation,
                    textAlign = textAlign,
                )
                // The suffix uses the value's text size in the muted color, 4dp after the value.
                if (suffix != null) {
                    Text(suffix, style = valueTextStyle(), color = TextDim, modifier = Modifier.padding(start = 4.dp))
                }
                // Invoked with this row as receiver, so trailing content can use RowScope
                // modifiers.
                trailingContent?.invoke(this)
            }
            // The underline spans the full column width, under the label and the value alike.
            UnderLine(isError)
            // Supporting content goes below the underline, not inside the row.
            supportingText?.invoke()
        }
    }

    /** Schedule settings row: label, value, the unit picker right after the value, and [endSlot] at the end. */
    @Composable
    fun UnboxedSettingsFieldScheduleLayout(
        label: String,
        value: String,
        onValueChange: (String) -> Unit,
        modifier: Modifier = Modifier,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default,
        readOnly: Boolean = false,
        isError: Boolean = false,
        unitSlot: @Composable () -> Unit,
        endSlot: @Composable () -> Unit = {},
    ) {
        Column(modifier) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Here the label takes the leftover width, pushing the value, unit and end slot to
                // the row's end.
                Box(Modifier.weight(1f)) { Label(label) }
                // The value is 32 to 72dp wide and right-aligned, so it sits right next to the
                // unit picker.
                UnboxedValue(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.widthIn(min = 32.dp, max = 72.dp),
                    readOnly = readOnly,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    textAlign = TextAlign.End,
                )
                // unitSlot follows the value directly, with no gap added here.
                unitSlot()
                // endSlot defaults to nothing, so the unit can end the row.
                endSlot()
            }
            // Same underline as the other settings rows, shown in the error color when isError.
            UnderLine(isError)
        }
    }

    /** Unboxed password row with a show/hide toggle; the text is masked unless [passwordVisible]. */
    @Composable
    fun UnboxedPasswordField(
        label: String,
        value: String,
        onValueChange: (String) -> Unit,
        passwordVisible: Boolean,
        onTogglePasswordVisibility: () -> Unit,
        modifier: Modifier = Modifier,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    ) {
        // Builds on UnboxedSettingsField, passing only the masking transformation and the toggle
        // button as trailing content.
        UnboxedSettingsField(
            label = label,
            value = value,
            onValueChange = onValueChange,
            modifier = modifier,
            keyboardOptions = keyboardOptions,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingContent = {
                IconButton(onClick = onTogglePasswordVisibility) {
                    // The icon shows the action a tap performs: VisibilityOff while the text is
                    // visible, with a matching content description.
                    Icon(
                        if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        contentDescription = if (passwordVisible) UiCopy.Actions.hidePassword else UiCopy.Actions.showPassword,
                        tint = TextDim,
                    )
                }
            },
        )
    }

    /** Small rounded search box with an optional [trailing] slot (e.g. clear). */
    @Composable
    fun CompactSearchField(
        value: String,
        onValueChange: (String) -> Unit,
        modifier: Modifier = Modifier,
        placeholderText: String = "",
        trailing: @Composable () -> Unit = {},
    ) {
        // This Surface draws the box; the value inside uses the unboxed style without its own
        // border.
        Surface(
            modifier = modifier,
            shape = shape,
            color = CardElevated,
            border = BorderStroke(1.dp, CardStroke),
        ) {
            // Start padding only, because the trailing slot sits at the end edge; the box is at
            // least 44dp tall.
            Row(
                modifier = Modifier.padding(start = 10.dp).heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 8dp end padding keeps the text clear of the trailing slot.
                UnboxedValue(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    placeholder = placeholderText,
                )
                // The default trailing slot is empty, which leaves the value the whole width.
                trailing()
            }
        }
    }

    /** Card holding one section of a form, with [title] and an optional [headerTrailing] (e.g. help) in its header. */
    @Composable
    fun FormSectionCard(
        title: String,
        modifier: Modifier = Modifier,
        headerTrailing: (@Composable () -> Unit)? = null,
        content: @Composable () -> Unit,
    ) {
        // Always full width; the caller's modifier is applied first.
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = CardElevated,
            border = BorderStroke(1.dp, CardStroke),
        ) {
            // 16dp inner padding, with 10dp between the header row and each child that content
            // emits into this column.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 lets the title take the remaining width, so headerTrailing sits at
                    // the end.
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        color = CobaltPrimary,
                        fontSize = AppTextSizes.sm,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // With no headerTrailing, the title spans the whole header.
                    headerTrailing?.invoke()
                }
                content()
            }
        }
    }

    /**
     * Shared text core of every unboxed field: a BasicTextField without a box, padded 8dp
     * vertically, with the cursor in the accent color.
     */
    @Composable
    private fun UnboxedValue(
        value: String,
        onValueChange: (String) -> Unit,
        modifier: Modifier,
        placeholder: String = "",
        singleLine: Boolean = true,
        minLines: Int = 1,
        maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
        readOnly: Boolean = false,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default,
        visualTransformation: VisualTransformation = VisualTransformation.None,
        textAlign: TextAlign = TextAlign.Start,
    ) {
        // The caller's modifier gets the vertical padding added, so a weight or width set by the
        // caller still applies.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.padding(vertical = 8.dp),
            readOnly = readOnly,
            textStyle = valueTextStyleProminent().copy(textAlign = textAlign),
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxLines,
            minLines = minLines,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(CobaltPrimary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn only while the value is empty, and beneath the
                    // text, because inner() comes after it.
                    if (value.isEmpty() && placeholder.isNotEmpty()) {
                        Text(placeholder, style = outlineFieldPlaceholderStyle().copy(textAlign = textAlign))
                    }
                    // inner() draws the editable text and cursor; a decorationBox must call it
                    // exactly once for the field to work.
                    inner()
                }
            },
        )
    }

    @Composable
    private fun UnderLine(isError: Boolean) {
        // A one-dp line in the stroke color, or in the error color when isError is set.
        HorizontalDivider(
            thickness = 1.dp,
            color = if (isError) MaterialTheme.colorScheme.error else CardStroke,
        )
    }
}
