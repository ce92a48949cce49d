package com.solsaza.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.solsaza.ui.IndInputDefaults

/** Outlined frame with a notched label, drawn around arbitrary content via a read-only text field decoration. */
@Composable
fun LegalComplianceOutlinedSurface(
    outlineLabel: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    labelTrailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One interaction source is shared by the field, decoration and container, so all three see
    // the same focus and press state.
    val interaction = remember { MutableInteractionSource() }
    // The same colors go to both the decoration and the container, so label and border match.
    val colors = IndInputDefaults.outlinedColors(enabled = false)
    // The value is a single space, not empty, so the decoration treats the field as filled and
    // keeps the label floated in the outline notch. Transparent text hides the space, and readOnly
    // with a no-op onValueChange keeps it fixed. The invisible one-line field still takes height
    // below content.
    BasicTextField(
        value = " ",
        onValueChange = {},
        modifier = modifier,
        readOnly = true,
        textStyle =
            IndInputDefaults.valueTextStyleProminent().copy(color = Color.Transparent),
        singleLine = true,
        interactionSource = interaction,
        decorationBox = { innerTextField ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = " ",
                innerTextField = { Column(Modifier.fillMaxWidth(), content = { content(); innerTextField() }) },
                enabled = true,
                singleLine = true,
                visualTransformation = VisualTransformation.None,
                interactionSource = interaction,
                isError = false,
                label = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(0.dp),
                    ) {
                        IndInputDefaults.Label(outlineLabel)
                        // The trailing slot sits directly after the label with zero spacing. When
                        // it is null, only the label is shown.
                        labelTrailing?.invoke()
                    }
                },
                colors = colors,
                contentPadding =
                    OutlinedTextFieldDefaults.contentPadding(
                        start = 12.dp,
                        top = 8.dp,
                        end = 12.dp,
                        bottom = 12.dp,
                    ),
                container = {
                    OutlinedTextFieldDefaults.Container(
                        enabled = true,
                        isError = false,
                        interactionSource = interaction,
                        modifier = Modifier,
                        colors = colors,
                        shape = IndInputDefaults.shape,
                        focusedBorderThickness = 1.dp,
                        unfocusedBorderThickness = 1.dp,
                    )
                },
            )
        },
    )
}
