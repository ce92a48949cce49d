/*
 * Draws two forms of a labelled input tray: an editable field and a read-only display row. Both
 * use a rounded, bordered box with a bottom divider and optional supporting text below it. Private
 * style helpers give both the same label, hint and value typography, and pick colour and weight
 * from the enabled, read-only and error flags. In the editable field, the label and placeholder
 * sit behind the BasicTextField only while the value is empty. Focus, collected from one
 * interaction source, thickens the border and the divider. In tight single-line mode with a
 * trailing slot, the field width comes from measuring the transformed text, so the slot sits right
 * after the value.
 */
package com.solsaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.solsaza.ui.theme.AppTextSizes

/**
 * Une seule source de vérité pour la maquette « Saisie » (UNDERLINE / spec-strip) :
 * tray arrondi, filet bas, même typo label / placeholder / valeur partout.
 */
object SolsaZaSpecTextField {

    /**
     * One shape is shared by clip, background and border in both composables, so the clipped
     * content, the fill and the stroke all follow the same 8dp corners.
     */
    private val cornerShape = RoundedCornerShape(8.dp)

    /** Fond du tray : en Light, [ThemeManager.colors.background] (gris spec-strip maquette), pas le groupedSurface. */
    @Composable
    private fun trayFillColor(): Color {
        val c = ThemeManager.colors
        // Every theme other than STEEL_LIGHT gets groupedSurface.
        return if (ThemeManager.currentTheme == AppTheme.STEEL_LIGHT) c.background else c.groupedSurface
    }

    /**
     * The caption style is used two ways: as span attributes in the editable field's empty
     * overlay, and directly as a Text style in the read-only row.
     */
    @Composable
    private fun labelCaptionStyle(): TextStyle =
        TextStyle(
            fontSize = AppTextSizes.listSecondary,
            fontWeight = FontWeight.Normal,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.62f),
        )

    /**
     * The hint uses the same inputValue size as the typed value, so placeholder and text line up.
     * It is set apart only by normal weight and 78% alpha.
     */
    @Composable
    private fun hintPlaceholderStyle(): TextStyle =
        TextStyle(
            fontSize = AppTextSizes.inputValue,
            fontWeight = FontWeight.Normal,
            color = graphiteText.copy(alpha = 0.78f),
        )

    @Composable
    private fun valueEntryStyle(
        textAlign: TextAlign,
        enabled: Boolean,
        readOnly: Boolean,
        isError: Boolean,
    ): TextStyle {
        val err = MaterialTheme.colorScheme.error
        // The branches are checked in order, so disabled wins over read-only and read-only wins
        // over error. A field that is both read-only and in error therefore shows dimmed graphite
        // text, not the error colour.
        val color = when {
            !enabled -> textDisabled
            readOnly -> graphiteText.copy(alpha = 0.72f)
            isError -> err
            else -> graphiteText
        }
        // Bold is kept for live, editable input only. The read-only row later forces Bold back on
        // through copy.
        val weight = if (!enabled || readOnly) FontWeight.SemiBold else FontWeight.Bold
        return TextStyle(
            fontSize = AppTextSizes.inputValue,
            fontWeight = weight,
            color = color,
            textAlign = textAlign,
        )
    }

    /**
     * Saisie type maquette : vide = placeholder gris clair ; focus = curseur + filet primaire épaissi.
     */
    @Composable
    fun UnderlinedTrayField(
        labelHeading: String,
        value: String,
        onValueChange: (String) -> Unit,
        modifier: Modifier = Modifier.fillMaxWidth(),
        placeholder: String? = null,
        enabled: Boolean = true,
        readOnly: Boolean = false,
        isError: Boolean = false,
        keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
        keyboardActions: KeyboardActions = KeyboardActions.Default,
        visualTransformation: VisualTransformation = VisualTransformation.None,
        singleLine: Boolean = true,
        minLines: Int = 1,
        maxLines: Int = 1,
        textAlign: TextAlign = TextAlign.Start,
        interactionModifier: Modifier = Modifier,
        trailingSlot: (@Composable RowScope.() -> Unit)? = null,
        supportingText: (@Composable () -> Unit)? = null,
        /** Si vrai : unité / œil accolés au texte (largeur de champ resserrée) au lieu de flex sur toute la ligne. */
        tightTrailingNextToValue: Boolean = true,
        /** Largeur minimale fixe du bloc libellé + valeur (champ). `null` = pas de minimum. */
        labelMinWidth: Dp? = null,
    ) {
        // The source is remembered so that focus state survives recomposition. It is handed to
        // whichever BasicTextField branch gets composed, and the focused state drives border
        // colour, border width and divider thickness.
        val interactionSource = remember { MutableInteractionSource() }
        val focused by interactionSource.collectIsFocusedAsState()
        val err = MaterialTheme.colorScheme.error
        val textStyle = valueEntryStyle(textAlign, enabled, readOnly, isError)
        val effMin = minLines.coerceAtLeast(1)
        // Example: minLines 0 and maxLines 0 give 1 and 1, while minLines 3 and maxLines 1 give 3
        // and 3. The maximum never ends up below the minimum passed to BasicTextField.
        val effMax = maxLines.coerceAtLeast(effMin)
        val labelSt = labelCaptionStyle()
        val hintSt = hintPlaceholderStyle()
        // Example: "  Poids : " trims to "Poids :", loses the single trailing colon to become
        // "Poids ", and trims again to "Poids". The display text is then "Poids: ".
        val labelCore = labelHeading.trim().removeSuffix(":").trim()
        val labelDisplay = when {
            labelCore.isEmpty() -> ""
            else -> "$labelCore: "
        }
        // A null, empty or whitespace-only placeholder is treated as no placeholder at all.
        val effectivePlaceholder = placeholder?.takeIf { it.isNotBlank() }.orEmpty()
        // The overlay exists only while value is empty. It holds the label span followed by the
        // hint span, and becomes null when both are empty, so no overlay Text is composed.
        val emptyLabelThenHint = when {
            value.isNotEmpty() -> null
            else ->
                buildAnnotatedString {
                    if (labelDisplay.isNotEmpty()) {
                        withStyle(SpanStyle(color = labelSt.color, fontSize = labelSt.fontSize, fontWeight = labelSt.fontWeight)) {
                            append(labelDisplay)
                        }
                    }
                    if (effectivePlaceholder.isNotEmpty()) {
                        withStyle(SpanStyle(color = hintSt.color, fontSize = hintSt.fontSize, fontWeight = hintSt.fontWeight)) {
                            append(effectivePlaceholder)
                        }
                    }
                }.takeIf { it.isNotEmpty() }
        }
        // This is the same label-plus-hint text as a plain String. It is used only to measure
        // width in the compact branch, where one style, hintSt, covers the whole string.
        val emptyLabelThenHintLegacy = when {
            labelDisplay.isNotEmpty() && effectivePlaceholder.isNotEmpty() -> "$labelDisplay$effectivePlaceholder"
            labelDisplay.isNotEmpty() -> labelDisplay
            effectivePlaceholder.isNotEmpty() -> effectivePlaceholder
            else -> ""
        }
        // Compact layout needs all three: a trailing slot, single-line mode and the tight flag. In
        // every other case the field takes the remaining row width.
        val compactWithTrailing = trailingSlot != null && singleLine && tightTrailingNextToValue

        // The empty-state text is stacked under the inner field in a Box, and inner is drawn after
        // it so the cursor paints over the overlay. In single-line mode the overlay ellipsizes
        // without wrapping; otherwise it wraps up to effMax lines.
        val decorationBox: @Composable (@Composable () -> Unit) -> Unit = { inner ->
            Box {
                if (emptyLabelThenHint != null) {
                    Text(
                        text = emptyLabelThenHint,
                        modifier = Modifier.fillMaxWidth(),
                        overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Visible,
                        softWrap = !singleLine,
                        maxLines = if (singleLine) 1 else effMax,
                    )
                }
                inner()
            }
        }

        // Used only outside compact mode. Here the overlay and inner field share a weight(1f) row,
        // and the trailing slot is composed inside the text field's decoration at the row's end.
        val decorationBoxWithTrailing: @Composable (@Composable () -> Unit) -> Unit = { inner ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Zone placeholder (flex) + slot accolé à droite.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
                ) {
                    decorationBox(inner)
                }
                trailingSlot?.invoke(this)
            }
        }

        // Priority is error, then disabled, then focused, then rest. Focus uses cobaltPrimary at
        // 55% alpha.
        val borderColor = when {
            isError -> err
            !enabled -> cardStroke.copy(alpha = 0.35f)
            focused -> cobaltPrimary.copy(alpha = 0.55f)
            else -> cardStroke.copy(alpha = 0.7f)
        }
        // The border thickens to 2dp only when the field is focused and enabled.
        val borderWidth = if (focused && enabled) 2.dp else 1.dp
        val fill = if (!enabled) trayFillColor().copy(alpha = 0.55f) else trayFillColor()

        // Same priority order as the border, but at full opacity for the focused and resting
        // states.
        val dividerColor = when {
            isError -> err
            !enabled -> cardStroke.copy(alpha = 0.35f)
            focused -> cobaltPrimary
            else -> cardStroke
        }

        // interactionModifier comes after the caller's modifier and applies to the whole column,
        // including the supporting text.
        Column(modifier = modifier.then(interactionModifier)) {
            // Clip comes before background and border so the content is cut to the rounded
            // corners. Padding comes last, so the 10dp/6dp inset lies inside the stroke.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cornerShape)
                    .background(fill, cornerShape)
                    .border(borderWidth, borderColor, cornerShape)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top,
                ) {
                    if (compactWithTrailing) {
                        // Largeur issue de la mesure du texte *après* [visualTransformation].
                        val density = LocalDensity.current
                        val textMeasurer = rememberTextMeasurer()
                        // Width source: the value in the value style if it is non-empty; otherwise
                        // the label-plus-hint string in the hint style; otherwise "0", so an empty
                        // field with no hint still gets about one digit of width.
                        val (layoutSource, styleForFieldWidth) =
                            when {
                                value.isNotEmpty() -> value to textStyle
                                emptyLabelThenHintLegacy.isNotEmpty() -> emptyLabelThenHintLegacy to hintSt
                                else -> "0" to textStyle
                            }
                        // The transformation is applied before measuring, so masked or reformatted
                        // text determines the width rather than the raw value.
                        val filtered = visualTransformation.filter(AnnotatedString(layoutSource)).text
                        val measuredFieldWidth =
                            remember(filtered, styleForFieldWidth, density, textMeasurer) {
                                with(density) {
                                    textMeasurer.measure(filtered, styleForFieldWidth, maxLines = 1).size.width.toDp()
                                }
                            }
                        val asymmetricAllowance = 24.dp
                        // Example: measured 40dp plus 24dp gives 64dp. A measured 0dp gives 24dp,
                        // which is raised to 28dp. Very long text stops at 720dp.
                        val fieldMaxWidth = (measuredFieldWidth + asymmetricAllowance).coerceIn(28.dp, 720.dp)
                        // wrapContentWidth keeps this row only as wide as field plus slot. A
                        // non-null labelMinWidth sets a floor on that width.
                        Row(
                            modifier = Modifier
                                .wrapContentWidth()
                                .then(
                                    if (labelMinWidth != null) {
                                        Modifier.widthIn(min = labelMinWidth)
                                    } else {
                                        Modifier
                                    },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Only a maximum is set, with the minimum reset to 0dp, so the field
                            // can shrink below fieldMaxWidth, down to its content.
                            val fieldMod =
                                Modifier
                                    // Annule la largeur minimale par défaut du champ.
                                    .defaultMinSize(minWidth = 0.dp)
                                    .widthIn(
                                        max = fieldMaxWidth,
                                    )
                                    .padding(horizontal = 0.dp, vertical = 0.dp)
                            BasicTextField(
                                value = value,
                                onValueChange = onValueChange,
                                modifier = fieldMod,
                                enabled = enabled,
                                readOnly = readOnly,
                                textStyle = textStyle,
                                keyboardOptions = keyboardOptions,
                                keyboardActions = keyboardActions,
                                singleLine = singleLine,
                                maxLines = effMax,
                                minLines = effMin,
                                visualTransformation = visualTransformation,
                                interactionSource = interactionSource,
                                cursorBrush = SolidColor(if (isError) err else cobaltPrimary),
                                decorationBox = decorationBox,
                            )
                            // The trailing slot is placed in the same tight row directly after the
                            // field, not inside the field's decoration.
                            trailingSlot?.invoke(this)
                        }
                    } else {
                        // In this branch the field takes all remaining width through weight(1f),
                        // and the trailing slot comes from decorationBoxWithTrailing.
                        BasicTextField(
                            value = value,
                            onValueChange = onValueChange,
                            modifier = Modifier.weight(1f).padding(horizontal = 0.dp, vertical = 0.dp),
                            enabled = enabled,
                            readOnly = readOnly,
                            textStyle = textStyle,
                            keyboardOptions = keyboardOptions,
                            keyboardActions = keyboardActions,
                            singleLine = singleLine,
                            maxLines = effMax,
                            minLines = effMin,
                            visualTransformation = visualTransformation,
                            interactionSource = interactionSource,
                            cursorBrush = SolidColor(if (isError) err else cobaltPrimary),
                            decorationBox = decorationBoxWithTrailing,
                        )
                    }
                }
                // The divider sits inside the tray, under the input row. It is 2dp thick under the
                // same focused-and-enabled condition as the border.
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = if (focused && enabled) 2.dp else 1.dp,
                    color = dividerColor,
                )
            }
            // Supporting text goes outside the tray, 4dp below it, so it is not covered by the
            // fill or the border.
            if (supportingText != null) {
                Spacer(Modifier.height(4.dp))
                supportingText()
            }
        }
    }

    /**
     * This mirrors the editable tray but has no text field or focus state, so the border and
     * divider are always 1dp. A blank value shows emptyDisplay in the hint style, preceded by the
     * label if there is one. A non-blank value is shown alone, without the label, in bold.
     */
    @Composable
    fun ReadOnlyUnderlinedTrayRow(
        labelHeading: String,
        value: String,
        modifier: Modifier = Modifier.fillMaxWidth(),
        isError: Boolean = false,
        enabled: Boolean = true,
        textAlign: TextAlign = TextAlign.Start,
        trailingSlot: (@Composable RowScope.() -> Unit)? = null,
        supportingText: (@Composable () -> Unit)? = null,
        emptyDisplay: String = "—",
    ) {
        val err = MaterialTheme.colorScheme.error
        val labelSt = labelCaptionStyle()
        // Because readOnly is passed as true, the colour chain in valueEntryStyle stops before the
        // error branch. isError therefore colours only the border and the divider here.
        val valueSt = valueEntryStyle(textAlign, enabled, readOnly = true, isError = isError)
        val labelCore = labelHeading.trim().removeSuffix(":").trim()
        val labelDisplay = when {
            labelCore.isEmpty() -> ""
            else -> "$labelCore: "
        }
        val borderColor = when {
            isError -> err
            !enabled -> cardStroke.copy(alpha = 0.35f)
            else -> cardStroke.copy(alpha = 0.7f)
        }
        val fill = if (!enabled) trayFillColor().copy(alpha = 0.55f) else trayFillColor()
        val dividerColor = when {
            isError -> err
            !enabled -> cardStroke.copy(alpha = 0.35f)
            else -> cardStroke
        }
        Column(modifier = modifier) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cornerShape)
                    .background(fill, cornerShape)
                    .border(1.dp, borderColor, cornerShape)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        // isBlank treats a whitespace-only value as empty. The editable field, by
                        // contrast, shows its overlay only for a truly empty string.
                        if (value.isBlank()) {
                            if (labelDisplay.isEmpty()) {
                                Text(
                                    text = emptyDisplay,
                                    style = hintPlaceholderStyle().copy(textAlign = textAlign),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 5,
                                )
                            } else {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = labelDisplay,
                                        style = labelSt,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                    )
                                    Text(
                                        text = emptyDisplay,
                                        style = hintPlaceholderStyle().copy(textAlign = textAlign),
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 5,
                                    )
                                }
                            }
                        } else {
                            // The copy turns the SemiBold weight that valueEntryStyle gives
                            // read-only text back into Bold.
                            Text(
                                text = value,
                                style = valueSt.copy(fontWeight = FontWeight.Bold),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 5,
                            )
                        }
                    }
                    // The slot sits outside the weighted Box, so it stays at the row's right edge
                    // whatever the text length.
                    trailingSlot?.invoke(this)
                }
                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = dividerColor,
                )
            }
            // As in the editable field, supporting text goes below the tray with a 4dp gap.
            if (supportingText != null) {
                Spacer(Modifier.height(4.dp))
                supportingText()
            }
        }
    }

}
