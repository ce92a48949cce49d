/*
 * Provides shared Compose building blocks for settings screens: section titles, selectable chips,
 * labelled settings fields, time-unit pickers, outlined legal-compliance and payment-method fields
 * with a printed-quote switch beside them, and a US state dropdown. Text flows one way: each field
 * shows the `value` it is given and reports edits through `onValueChange`, so the caller's state
 * is the one source of truth. Phone and email fields rewrite edits on the way out, through
 * `PhoneNumberFormat.nanpDigitsStored` or `ProfileTextFormat.normalizeEmail`, and some fields warn
 * with a toast and clamp at 75 characters. Fields built on a `TextFieldState` keep that state in
 * step with `value` through `LaunchedEffect` blocks. Validation runs on each composition and is
 * applied only while the field is editable.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldLabelPosition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.R
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.PaymentMethodIdFormat
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileTextFormat
import com.solsaza.logic.TimeUnit
import com.solsaza.logic.address.UsStateCodes
import com.solsaza.logic.clampToDataEntryMaxLength
import com.solsaza.logic.dataEntryExceedsLimit
import com.solsaza.logic.dataEntryLimitExceededToastText
import com.solsaza.ui.CardElevated
import com.solsaza.ui.CobaltPrimary
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.PhoneVisualTransformation
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.displayLabel
import com.solsaza.ui.graphiteText
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.theme.AppTextSizes
import com.solsaza.ui.titaniumBase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

// Shows a trailing "%" after any non-empty text field value.
val PercentSuffixOutputTransformation = OutputTransformation {
    // Output transformations change only the displayed text, so the state still holds the bare
    // digits. For example, "12" shows as "12%". An empty value gets no suffix, which leaves room
    // for the placeholder.
    if (length > 0) append("%")
}

// Section title with a help icon; the icon tint falls back to the title color.
@Composable
fun RegionalSectionTitleRow(
    title: String,
    helpIconDescription: String,
    onHelpClick: () -> Unit,
    titleColor: Color? = null,
    helpIconTint: Color? = null
) {
    // SpaceBetween keeps the title at the start and the help button at the far end, however long
    // the title is.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no title colour passed, the title falls back to cobaltPrimary.
        Text(title, color = titleColor ?: cobaltPrimary, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
        // The tint tries helpIconTint first, then titleColor, then cobaltPrimary. For example,
        // passing only a red titleColor gives a red icon as well.
        SolsaZaHelpIconButton(
            helpIconDescription,
            onHelpClick,
            tint = helpIconTint ?: titleColor ?: cobaltPrimary
        )
    }
}

/**
 * The text last typed into a state-backed field, held for one composition and then cleared. A
 * field shows `typed ?: kept` and sets it on each change, so the field sees a change and takes
 * the kept value back even when the caller refuses a character and the kept value stays the same.
 */
@Composable
fun rememberTypedText(): MutableState<String?> {
    // Starts as null, so the field shows the caller's kept value until the first edit.
    val typed = remember { mutableStateOf<String?>(null) }
    // The effect is keyed on the value, so each new non-null text restarts it and resets it to
    // null right after that composition. When the value is already null, the restart just writes
    // null again. For example, with kept "12", typing "12a" shows "12a" for one frame, then null
    // falls back to "12" and the field snaps back.
    LaunchedEffect(typed.value) { typed.value = null }
    // Returned as MutableState so callers can use `by` delegation, as
    // SchedulingDurationOutlinedRow does.
    return typed
}

// Scheduling duration row: a digit field, a unit picker and a help button.
@Composable
fun SchedulingDurationOutlinedRow(
    label: String,
    initialMinutes: Int,
    helpText: String,
    onSave: (Int) -> Unit,
    onShowHelp: (String, String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    maxDigits: Int = 4
) {
    // Split the stored minutes into an amount and its best-fitting unit
    val (initialDigits, currentUnit) = TimeUnit.bestFit(initialMinutes)
    // Keyed on initialMinutes, so new minutes from the parent reset the local digits to the new
    // amount and drop any unsaved text.
    var localDigits by remember(initialMinutes) { mutableStateOf(initialDigits.toString()) }
    // Holds the raw text of the latest keystroke for one composition, so that a rejected character
    // still counts as a change to the field.
    var typed by rememberTypedText()

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each edit keeps only digits and at most maxDigits of them, then saves amount times unit.
        // For example, "12a5" becomes "125". With the default 4 digits, "123456" becomes "1234".
        // An empty or all-letter entry saves 0. A unit whose minutes are 60 with amount 3 saves
        // 180.
        LegalComplianceOutlinedField(
            value = typed ?: localDigits,
            onValueChange = { newValue ->
                typed = newValue
                val digits = newValue.filter { it.isDigit() }.take(maxDigits)
                localDigits = digits
                val numValue = digits.toIntOrNull() ?: 0

                // Report the total minutes in the current unit to the parent
                onSave(currentUnit.minutes * numValue)
            },
            outlineLabel = label,
            editable = true,
            keyboardType = KeyboardType.Number,
            modifier = Modifier.weight(1f),
            placeholder = "0",
            singleLine = true,
            imeAction = ImeAction.Done
        )

        // currentUnit comes from initialMinutes, so the shown unit changes only after the parent
        // stores the new total and passes it back. Switching unit keeps the typed amount: 5 with a
        // 60-minute unit saves 300.
        UnitSelector(
            currentUnit = currentUnit,
            onUnitSelected = { newUnit ->
                val numValue = localDigits.toIntOrNull() ?: 0
                // Re-save total minutes when unit changes
                onSave(newUnit.minutes * numValue)
            }
        )

        // Passes both the row label and its help text, so one help dialog can serve every duration
        // row.
        IconButton(
            onClick = { onShowHelp(label, helpText) },
            modifier = Modifier.size(40.dp)
        ) {
            // No content description is set because the icon sits inside a button that carries its
            // own click action.
            Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
        }
    }
}

// Selectable settings chip: picks its shape, size, colours, border and elevation
// from the selection and compact flags, then draws a surface with a centred label inside.
@Composable
fun SettingsThemeChip(
    label: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    brandWhiteLabel: Boolean = false,
    onClick: () -> Unit
) {
    // Compact chips use a 6 dp corner and a 36 dp height. Regular chips use 8 dp and 48 dp.
    val chipShape = RoundedCornerShape(if (compact) 6.dp else 8.dp)
    val chipHeight = if (compact) 36.dp else 48.dp
    // brandWhiteLabel makes the label white even when the chip is not selected. It is paired below
    // with a faint cobalt fill so the white text still has a coloured backing.
    val labelColor = when {
        brandWhiteLabel -> solsaZaStandardBrandWhite
        isSelected -> solsaZaStandardBrandWhite
        else -> graphiteText
    }
    // The fill checks isSelected before brandWhiteLabel, so a selected chip is always solid
    // cobaltPrimary. Only unselected brand chips get the 12% alpha tint. Elevation and the thicker
    // 2 dp cobalt border apply only when selected.
    Surface(
        onClick = onClick,
        shape = chipShape,
        color = when {
            isSelected -> cobaltPrimary
            brandWhiteLabel -> cobaltPrimary.copy(alpha = 0.12f)
            else -> titaniumBase
        },
        tonalElevation = if (isSelected) (if (compact) 1.dp else 2.dp) else 0.dp,
        shadowElevation = if (isSelected) (if (compact) 2.dp else 6.dp) else 0.dp,
        border = BorderStroke(
            width = if (isSelected) 2.dp else 1.dp,
            color = if (isSelected) cobaltPrimary else cardStroke
        ),
        modifier = modifier.height(chipHeight)
    ) {
        // Horizontal padding shrinks from 12 dp to 8 dp in compact mode to match the narrower
        // chip.
        Box(
            modifier = Modifier.padding(horizontal = if (compact) 8.dp else 12.dp),
            contentAlignment = Alignment.Center
        ) {
            // Compact chips use the smaller chip text size. Regular chips use the button text
            // size.
            Text(
                text = label,
                color = labelColor,
                fontSize = if (compact) AppTextSizes.chip else AppTextSizes.button,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Builds a labelled, unboxed settings field with built-in email and phone checks. It rewrites
 * phone and email input before passing it on and shows a Done key only when onImeAction is given.
 */
@Composable
fun SettingsField(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    isPhone: Boolean = false,
    isEmail: Boolean = false,
    /** Lecture seule. */
    readOnly: Boolean = false,
    /** Rouge when invalid. */
    customInvalid: Boolean = false,
    /** Shown under the field when customInvalid; silencieux if null. */
    customError: String? = null,
    /** Largeur mini du label. */
    labelMinWidth: Dp? = null,
    /**
     * When true, the field is single-line. For multi-line descriptions
     * pass `singleLine = false` + minLines/maxLines.
     */
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    /**
     * Optional : if provided, the IME shows a "Done" action button on the
     * keyboard and invokes this callback when the user taps it.
     */
    onImeAction: (() -> Unit)? = null,
    onValueChange: (String) -> Unit,
) {
    // Read-only and blank fields are never flagged, so an empty optional email does not turn the
    // field red.
    val emailInvalid = !readOnly && isEmail && value.isNotBlank() && !EmailValidation.isValid(value)
    // Same rule for phone numbers: only a non-blank, editable value that fails isValidNanpOrBlank
    // is an error.
    val phoneInvalid = !readOnly && isPhone && value.isNotBlank() && !PhoneNumberFormat.isValidNanpOrBlank(value)
    // Any one of the three checks is enough to draw the field in the error state.
    val fieldInvalid = emailInvalid || phoneInvalid || customInvalid

    // Email fields get the email-address content type for autofill.
    val baseModifier = modifier.fillMaxWidth()
    // The email content type is attached through semantics, so autofill services can offer saved
    // addresses for this field.
    val actualModifier = if (isEmail) baseModifier.semantics { contentType = ContentType.EmailAddress } else baseModifier

    // Edits are dropped while readOnly, so the caller's onValueChange never sees text from a
    // read-only field.
    IndInputDefaults.UnboxedSettingsField(
        value = value,
        onValueChange = {
            if (readOnly) return@UnboxedSettingsField
            when {
                // The phone value is stored in the form nanpDigitsStored returns, while
                // PhoneVisualTransformation formats it on screen. The stored text and the shown
                // text can therefore differ.
                isPhone -> onValueChange(PhoneNumberFormat.nanpDigitsStored(it))
                // Email input is normalised before it reaches the caller, so the value that comes
                // back may differ from the keys pressed.
                isEmail -> onValueChange(ProfileTextFormat.normalizeEmail(it))
                else -> onValueChange(it)
            }
        },
        label = label,
        modifier = actualModifier,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        readOnly = readOnly,
        isError = fieldInvalid,
        suffix = suffix,
        labelMinWidth = labelMinWidth,
        trailingContent = trailingContent,
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            keyboardType = keyboardType,
            imeAction = if (onImeAction != null) ImeAction.Done else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onDone = { onImeAction?.invoke() }),
        visualTransformation = if (isPhone) PhoneVisualTransformation() else VisualTransformation.None,
        supportingText = when {
            // Messages are chosen in a fixed order: the email message wins over the phone hint,
            // and both win over customError.
            emailInvalid -> {
                { Text(stringResource(R.string.settings_email_invalid), color = MaterialTheme.colorScheme.error) }
            }
            // Uses the phone hint resource, shown in the error colour.
            phoneInvalid -> {
                { Text(stringResource(R.string.settings_phone_nanp_hint), color = MaterialTheme.colorScheme.error) }
            }
            // customInvalid with a null customError turns the field red but shows no message
            // beneath it.
            customInvalid && customError != null -> {
                { Text(customError, color = MaterialTheme.colorScheme.error, fontSize = AppTextSizes.button) }
            }
            else -> null
        },
        textAlign = TextAlign.Start,
    )
}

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
    // No imeAction is set here, so the keyboard shows its default action key.
    val keyboardOptions = KeyboardOptions(
        keyboardType = keyboardType,
        capitalization = capitalization,
    )
    // onAny sends every IME action to onImeAction. Remembering the lambda per onImeAction keeps
    // the same instance across recompositions.
    val keyboardActions = KeyboardActions(
        onAny = remember<KeyboardActionScope.() -> Unit>(onImeAction) { { onImeAction?.invoke() } }
    )
    // Keyed on readOnly and the callback, so the guard picks up a change in either. While readOnly
    // is true, every edit is ignored.
    val safeOnValueChange = remember(readOnly, onValueChange) {
        { next: String ->
            if (!readOnly) {
                // Reached only for editable rows.
                onValueChange(next)
            }
        }
    }
    // customInvalid is the only error source here; this row does no email or phone checks.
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

// Shows the current time unit; tapping it opens a menu for choosing another one.
@Composable
internal fun UnitSelector(
    currentUnit: TimeUnit,
    onUnitSelected: (TimeUnit) -> Unit,
) {
    // Menu visibility is local. Picking a unit or dismissing the menu closes it.
    var expanded by remember { mutableStateOf(false) }

    // The Box anchors the DropdownMenu to the unit label, so the menu opens at the label's
    // top-start corner.
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        // The whole row, including the arrow, opens the menu, and the vertical padding enlarges
        // the tap target.
        Row(
            modifier = Modifier
                .clickable { expanded = true }
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A single space drawn in the input's value style puts a gap before the unit label
            // that matches the field's text size.
            Text(
                text = " ",
                style = IndInputDefaults.valueTextStyle(),
            )
            // The label comes from the unit's displayLabel, in bold cobalt so it reads as
            // tappable.
            Text(
                text = currentUnit.displayLabel(),
                color = CobaltPrimary,
                fontSize = AppTextSizes.inputValue,
                fontWeight = FontWeight.Bold,
            )
            // A decorative arrow with no content description; the unit text carries the meaning.
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = CobaltPrimary,
            )
        }

        // A tap outside the menu or the back key closes it without changing the unit.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = CardElevated,
        ) {
            // Lists every TimeUnit in declaration order. Only the current unit gets a check mark.
            // Selecting reports the unit and then closes the menu.
            TimeUnit.values().forEach { unit ->
                DropdownMenuItem(
                    text = {
                        Text(unit.displayLabel())
                    },
                    onClick = { onUnitSelected(unit); expanded = false },
                    trailingIcon = {
                        if (unit == currentUnit) Icon(Icons.Default.Check, null, tint = CobaltPrimary, modifier = Modifier.size(16.dp))
                    },
                )
            }
        }
    }
}

// Dropdown entries of UnitSelector: one item per time unit, the current one highlighted.
// Picking an entry reports the unit and closes the menu.
@Composable
private fun ColumnScope.UnitSelectorMenuItems(
    onUnitSelected: (TimeUnit) -> Unit,
    currentUnit: TimeUnit,
    expanded: MutableState<Boolean>
) {
    // Walks every entry in declaration order and marks the current one with cobalt bold text
    // instead of a check mark. expanded is passed in as MutableState so that this item list can
    // close a menu whose state belongs to the caller.
    TimeUnit.entries.forEach { unit ->
        DropdownMenuItem(
            text = {
                Text(
                    text = unit.displayLabel(),
                    color = if (unit == currentUnit) cobaltPrimary else graphiteText,
                    fontWeight = if (unit == currentUnit) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = {
                onUnitSelected(unit)
                expanded.value = false
            }
        )
    }
}

/**
 * Wraps SettingsField in a row with a printed-quote switch. editable drives both the field (as
 * readOnly = !editable) and whether the switch can be toggled.
 */
@Composable
fun SettingsFieldWithPrintedQuoteToggle(
    label: String,
    value: String,
    keyboardType: KeyboardType,
    quoteChecked: Boolean,
    onQuoteCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    suffix: String? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    isPhone: Boolean = false,
    isEmail: Boolean = false,
    editable: Boolean = true,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    customInvalid: Boolean = false,
    customError: String? = null,
    onValueChange: (String) -> Unit
) {
    // Multi-line fields align to the top, so the switch stays beside the first line rather than
    // the middle of a tall field.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top
    ) {
        // weight(1f) gives the field all the width the fixed 48 dp switch column leaves free.
        SettingsField(
            label = label,
            value = value,
            keyboardType = keyboardType,
            modifier = Modifier.weight(1f),
            suffix = suffix,
            capitalization = capitalization,
            isPhone = isPhone,
            isEmail = isEmail,
            readOnly = !editable,
            customInvalid = customInvalid,
            customError = customError,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            onValueChange = onValueChange
        )
        // The switch is disabled together with the field, so a read-only row cannot change its
        // quote flag.
        PrintedQuoteToggleColumn(
            checked = quoteChecked,
            onCheckedChange = onQuoteCheckedChange,
            enabled = editable
        )
    }
}

// Outlined text field backed by a TextFieldState that is kept in step with [value];
// edits made in the field are passed on through [onValueChange].
@Composable
private fun LegalComplianceOutlinedInnerStateBacked(
    outlineLabel: String,
    value: String,
    editable: Boolean,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    placeholder: String,
    capitalization: KeyboardCapitalization,
    singleLine: Boolean,
    minLines: Int,
    maxLines: Int,
    fieldInvalid: Boolean,
    isPhone: Boolean,
    isEmail: Boolean,
    tfModifier: Modifier,
    semanticsModifier: Modifier,
    readOnlyClickModifier: Modifier,
    supportingText: (@Composable () -> Unit)?,
    imeAction: ImeAction,
    suffix: (@Composable () -> Unit)?,
    outputTransformation: OutputTransformation?,
) {
    // Read here during composition, because the collector below runs outside composition and
    // cannot read a CompositionLocal.
    val env = LocalEnv.current
    // initialText is used only on first composition. Later values arrive through the effect below.
    val fieldState = rememberTextFieldState(initialText = value)
    // Copies an outside value into the state only when it differs. The echo of the user's own
    // typing therefore leaves the cursor where it is, while an outside reset moves the cursor to
    // the end.
    LaunchedEffect(value) {
        if (fieldState.text.toString() != value) {
            fieldState.setTextAndPlaceCursorAtEnd(value)
        }
    }
    // The keys restart the collector when the filtering mode, the edit's receiver (a form state
    // rebuilt after a save) or the value it compares against changes.
    LaunchedEffect(fieldState, isPhone, isEmail, onValueChange, value) {
        // snapshotFlow emits the text whenever the state changes, and distinctUntilChanged skips
        // repeats. Each distinct text is handed to
        // LegalComplianceOutlinedInnerStateBackedCollector, built from the filter flags, env, the
        // state, the current value and the callback.
        snapshotFlow { fieldState.text.toString() }
            .distinctUntilChanged()
            .collect(LegalComplianceOutlinedInnerStateBackedCollector(isPhone, isEmail, env, fieldState, value, onValueChange))
    }
    // Single-line fields keep the default limits. Multi-line fields get at least one line and at
    // most 24.
    val outlinedLimits = if (singleLine) {
        TextFieldLineLimits.Default
    } else {
        // An unbounded maxLines becomes 24. Otherwise it is held between minLines and 24. For
        // example, minLines 3 with maxLines 2 gives 3, and maxLines 40 gives 24. A minLines of 0
        // is raised to 1 first.
        val max = if (maxLines == Int.MAX_VALUE) 24 else maxLines.coerceIn(minLines.coerceAtLeast(1), 24)
        // Uses the same floor of one line for the minimum height as the maximum above uses.
        TextFieldLineLimits.MultiLine(minHeightInLines = minLines.coerceAtLeast(1), maxHeightInLines = max)
    }
    // The field always stays enabled, so it keeps its colours and can take taps when not editable.
    // readOnly alone blocks typing.
    OutlinedTextField(
        state = fieldState,
        modifier = tfModifier.then(semanticsModifier).then(readOnlyClickModifier),
        enabled = true,
        readOnly = !editable,
        textStyle = IndInputDefaults.valueTextStyleProminent(),
        lineLimits = outlinedLimits,
        shape = IndInputDefaults.shape,
        colors = IndInputDefaults.outlinedColors(enabled = false),
        labelPosition = TextFieldLabelPosition.Attached(alwaysMinimize = true),
        label = { IndInputDefaults.Label(outlineLabel) },
        placeholder = if (placeholder.isNotBlank()) {
            { Text(placeholder, style = IndInputDefaults.outlineFieldPlaceholderStyle()) }
        } else {
            // A blank placeholder shows no placeholder at all rather than an empty one.
            null
        },
        suffix = suffix,
        supportingText = supportingText,
        isError = fieldInvalid,
        outputTransformation = outputTransformation,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            capitalization = capitalization,
            imeAction = imeAction,
        ),
    )
}

/** Outlined frame with a notched label, drawn around arbitrary content via a read-only text field decoration. */
@Composable
fun LegalComplianceOutlinedSurface(
    outlineLabel: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    labelTrailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One interaction source is shared by the text field, the decoration and the container, so all
    // three agree on focus.
    val interaction = remember { MutableInteractionSource() }
    // Uses the same colour set as the compliance fields, so this frame matches them.
    val colors = IndInputDefaults.outlinedColors(enabled = false)
    // The field only draws the frame: its single space is invisible, it cannot be edited, and
    // onValueChange ignores input. The content lambda supplies what is seen inside.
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
                        // Shows the outline label in the shared input label style.
                        IndInputDefaults.Label(outlineLabel)
                        // Optional content, such as a help icon, placed right after the label
                        // inside the notch.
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

/*
 * Outlined legal-compliance text field. Delegates to LegalComplianceOutlinedFieldWithQuoteToggle
 * with both boolean flags off and a no-op toggle callback.
 */
@Composable
fun LegalComplianceOutlinedField(
    outlineLabel: String,
    value: String,
    editable: Boolean,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
    placeholder: String = "",
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    customInvalid: Boolean = false,
    customError: String? = null,
    isEmail: Boolean = false,
    isPhone: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    readOnlyTap: (() -> Unit)? = null,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    suffix: (@Composable () -> Unit)? = null,
    outputTransformation: OutputTransformation? = null,
) {
    // Arguments are passed by position, so their order must match
    // LegalComplianceOutlinedFieldWithQuoteToggle's parameters exactly. The first false is
    // quoteChecked and the second false, after visualTransformation, is showPrintedQuoteToggle.
    // Adding or reordering a parameter there would shift these silently. The no-op callback is
    // remembered so its instance stays the same across recompositions.
    LegalComplianceOutlinedFieldWithQuoteToggle(
        outlineLabel,
        value,
        editable,
        false,
        // no-op toggle callback
        remember { { _: Boolean -> } },
        onValueChange,
        keyboardType,
        modifier,
        inputModifier,
        placeholder,
        capitalization,
        singleLine,
        minLines,
        maxLines,
        customInvalid,
        customError,
        isEmail,
        isPhone,
        visualTransformation,
        false,
        readOnlyTap,
        imeAction,
        keyboardActions,
        suffix,
        outputTransformation,
    )
}

// Legal-compliance outlined text field, optionally shown beside a printed-quote toggle.
@Composable
fun LegalComplianceOutlinedFieldWithQuoteToggle(
    outlineLabel: String,
    value: String,
    editable: Boolean,
    quoteChecked: Boolean,
    onQuoteCheckedChange: (Boolean) -> Unit,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
    placeholder: String = "",
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    customInvalid: Boolean = false,
    customError: String? = null,
    isEmail: Boolean = false,
    isPhone: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    showPrintedQuoteToggle: Boolean = true,
    /** When non-null and [editable] is false, runs on a tap of the read-only field. */
    readOnlyTap: (() -> Unit)? = null,
    /** Forwarded to the field together with [keyboardActions]. */
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    suffix: (@Composable () -> Unit)? = null,
    outputTransformation: OutputTransformation? = null,
    toggleSemanticsDescription: String = "On quote",
) {
    // Read once here and passed down, so the inner field can show toasts without reading the
    // CompositionLocal itself.
    val env = LocalEnv.current
    // As in SettingsField, only editable, non-blank values are checked, and read-only or empty
    // fields are never flagged.
    val emailInvalid = editable && isEmail && value.isNotBlank() && !EmailValidation.isValid(value)
    val phoneInvalid = editable && isPhone && value.isNotBlank() && !PhoneNumberFormat.isValidNanpOrBlank(value)
    val invalid = emailInvalid || phoneInvalid || customInvalid
    // The tap handler is attached only when the field is not editable and a handler exists, so an
    // editable field's taps still place the cursor.
    val rowClickM = if (!editable && readOnlyTap != null) {
        Modifier.clickable(onClick = readOnlyTap)
    } else {
        Modifier
    }
    // Gives email fields the email content type for autofill.
    val a11yEmailM = if (isEmail) {
        Modifier.semantics { contentType = ContentType.EmailAddress }
    } else {
        Modifier
    }
    // These colours reach only the BasicTextField branch below. The state-backed branch picks its
    // own colours.
    val fieldColors = IndInputDefaults.outlinedColors(isError = false)
    val err = MaterialTheme.colorScheme.error
    // Both branches draw the same field. With the switch shown, the field takes the row's spare
    // width; without it, the caller's modifier is applied to the field itself.
    if (showPrintedQuoteToggle) {
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = if (singleLine) Alignment.CenterVertically else Alignment.Top
        ) {
            // weight(1f) can be used only inside this Row, which is why the row branch builds its
            // modifier here.
            complianceOutlinedTextField(
                inputModifier = inputModifier,
                emailInvalid = emailInvalid,
                phoneInvalid = phoneInvalid,
                customInvalid = customInvalid,
                customError = customError,
                visualTransformation = visualTransformation,
                outlineLabel = outlineLabel,
                value = value,
                editable = editable,
                onValueChange = onValueChange,
                keyboardType = keyboardType,
                placeholder = placeholder,
                capitalization = capitalization,
                singleLine = singleLine,
                minLines = minLines,
                maxLines = maxLines,
                fieldInvalid = invalid,
                isPhone = isPhone,
                isEmail = isEmail,
                semanticsModifier = a11yEmailM,
                readOnlyClickModifier = rowClickM,
                imeAction = imeAction,
                outputTransformation = outputTransformation,
                suffix = suffix,
                err = err,
                env = env,
                keyboardActions = keyboardActions,
                colors = fieldColors,
                tfModifier = Modifier.weight(1f),
            )
            // toggleSemanticsDescription lets screen readers name what the switch controls.
            PrintedQuoteToggleColumn(
                checked = quoteChecked,
                onCheckedChange = onQuoteCheckedChange,
                enabled = editable,
                toggleSemanticsDescription = toggleSemanticsDescription,
            )
        }
    } else {
        // The caller's modifier goes straight to the field, since there is no row to wrap it.
        complianceOutlinedTextField(
            inputModifier = inputModifier,
            emailInvalid = emailInvalid,
            phoneInvalid = phoneInvalid,
            customInvalid = customInvalid,
            customError = customError,
            visualTransformation = visualTransformation,
            outlineLabel = outlineLabel,
            value = value,
            editable = editable,
            onValueChange = onValueChange,
            keyboardType = keyboardType,
            placeholder = placeholder,
            capitalization = capitalization,
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            fieldInvalid = invalid,
            isPhone = isPhone,
            isEmail = isEmail,
            semanticsModifier = a11yEmailM,
            readOnlyClickModifier = rowClickM,
            imeAction = imeAction,
            outputTransformation = outputTransformation,
            suffix = suffix,
            err = err,
            env = env,
            keyboardActions = keyboardActions,
            colors = fieldColors,
            tfModifier = modifier.fillMaxWidth(),
        )
    }
}

// Outlined text field of the legal compliance section: picks the supporting error message, then
// uses the state-backed inner field when there is no visual transformation, or a BasicTextField
// with the outlined decoration otherwise.
@Composable
private fun complianceOutlinedTextField(
    inputModifier: Modifier,
    emailInvalid: Boolean,
    phoneInvalid: Boolean,
    customInvalid: Boolean,
    customError: String?,
    visualTransformation: VisualTransformation,
    outlineLabel: String,
    value: String,
    editable: Boolean,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType,
    placeholder: String,
    capitalization: KeyboardCapitalization,
    singleLine: Boolean,
    minLines: Int,
    maxLines: Int,
    fieldInvalid: Boolean,
    isPhone: Boolean,
    isEmail: Boolean,
    semanticsModifier: Modifier,
    readOnlyClickModifier: Modifier,
    imeAction: ImeAction,
    outputTransformation: OutputTransformation?,
    suffix: (@Composable () -> Unit)?,
    err: Color,
    env: PlatformEnvironment,
    keyboardActions: KeyboardActions,
    colors: TextFieldColors,
    tfModifier: Modifier,
) {
    // The parent's layout modifier comes first and the caller's inputModifier follows, so
    // input-specific modifiers apply after the weight or width.
    val mergedTf = tfModifier.then(inputModifier)
    // The same precedence as SettingsField applies: email message, then phone message, then
    // customError. customInvalid with no customError gives no message.
    val supporting: (@Composable () -> Unit)? =
        when {
            // Both messages use the small text size and the theme's error colour.
            emailInvalid ->
                {
                    { Text("Enter a valid email address.", color = err, fontSize = AppTextSizes.sm) }
                }
            // Shown only when the email check above has not already claimed the slot.
            phoneInvalid ->
                {
                    { Text("Enter a valid 10-digit US number.", color = err, fontSize = AppTextSizes.sm) }
                }
            // The custom message shows only when both the flag and a message are present.
            customInvalid && customError != null ->
                {
                    { Text(customError, color = err, fontSize = AppTextSizes.sm) }
                }
            else -> null
        }

    // Only VisualTransformation.None takes the state-backed path, which cannot take a visual
    // transformation. With an outputTransformation, the suffix slot is left empty, as the note
    // below says.
    if (visualTransformation == VisualTransformation.None) {
        // An output transformation takes the place of the suffix.
        LegalComplianceOutlinedInnerStateBacked(
            outlineLabel,
            value,
            editable,
            onValueChange,
            keyboardType,
            placeholder,
            capitalization,
            singleLine,
            minLines,
            maxLines,
            fieldInvalid,
            isPhone,
            isEmail,
            mergedTf,
            semanticsModifier,
            readOnlyClickModifier,
            supporting,
            imeAction,
            if (outputTransformation != null) null else suffix,
            outputTransformation,
        )
    } else {
        // Shared by the field, its decoration and its container so focus styling stays in step.
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed on the filter flags, env and callback, so a change to any of them rebuilds the
        // lambda with fresh captures.
        val onInput =
            remember(isPhone, isEmail, env, onValueChange) {
                { input: String ->
                    val mapped =
                        when {
                            // Phone and email input is mapped in the same way as in SettingsField
                            // before any length check.
                            isPhone -> PhoneNumberFormat.nanpDigitsStored(input)
                            isEmail -> ProfileTextFormat.normalizeEmail(input)
                            else -> input
                        }
                    // The length check runs on the mapped text, so a phone number is measured
                    // after nanpDigitsStored rewrites it.
                    if (dataEntryExceedsLimit(mapped.length, 75)) {
                        env.showToast(dataEntryLimitExceededToastText(75))
                    }
                    // The caller gets the mapped text clamped by clampToDataEntryMaxLength(75),
                    // whether or not the toast fired.
                    onValueChange(mapped.clampToDataEntryMaxLength(75))
                }
            }
        // maxLines is raised to at least minLines and capped at 24. For example, minLines 3 with
        // maxLines 2 gives 3, and Int.MAX_VALUE gives 24. Single-line fields force both to 1. The
        // cursor turns the error colour while the field is invalid.
        BasicTextField(
            value = value,
            onValueChange = onInput,
            modifier = mergedTf.then(semanticsModifier).then(readOnlyClickModifier),
            readOnly = !editable,
            textStyle = IndInputDefaults.valueTextStyleProminent(),
            keyboardOptions =
                KeyboardOptions(
                    capitalization = capitalization,
                    keyboardType = keyboardType,
                    imeAction = imeAction,
                ),
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxLines.coerceAtLeast(minLines).coerceAtMost(24),
            minLines = if (singleLine) 1 else minLines,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(if (fieldInvalid) err else cobaltPrimary),
            decorationBox = { innerTextField ->
                OutlinedTextFieldDefaults.DecorationBox(
                    value = value,
                    innerTextField = innerTextField,
                    enabled = true,
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    interactionSource = interactionSource,
                    isError = fieldInvalid,
                    label = { IndInputDefaults.Label(outlineLabel) },
                    placeholder =
                        if (placeholder.isNotBlank()) {
                            {
                                // A blank placeholder gives no placeholder slot, as in the
                                // state-backed field.
                                Text(placeholder, style = IndInputDefaults.outlineFieldPlaceholderStyle())
                            }
                        } else {
                            // A null placeholder leaves the empty field with only its label.
                            null
                        },
                    suffix = suffix,
                    supportingText = supporting,
                    colors = colors,
                    contentPadding = OutlinedTextFieldDefaults.contentPadding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                    container = {
                        OutlinedTextFieldDefaults.Container(
                            enabled = true,
                            isError = fieldInvalid,
                            interactionSource = interactionSource,
                            colors = colors,
                            shape = IndInputDefaults.shape,
                            focusedBorderThickness = 1.dp,
                            unfocusedBorderThickness = 1.dp,
                            modifier = Modifier,
                        )
                    },
                )
            },
        )
    }
}

/**
 * Draws a fixed 48 dp column holding a shrunken switch, shared by every quote and invoice toggle
 * in this code.
 */
@Composable
fun PrintedQuoteToggleColumn(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    toggleSemanticsDescription: String = "On quote"
) {
    // The fixed width keeps switches lined up down a form, however wide the fields beside them
    // are.
    Column(
        modifier = Modifier.width(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // When disabled, onCheckedChange is null, so the switch cannot be toggled. The scale
        // shrinks only the drawing, not the space the switch takes in layout.
        Switch(
            checked = checked,
            onCheckedChange = if (enabled) onCheckedChange else null,
            enabled = enabled,
            modifier = Modifier
                .semantics(mergeDescendants = false) {
                    // mergeDescendants = false leaves this description on the switch alone instead
                    // of folding it into a parent node.
                    contentDescription = toggleSemanticsDescription
                }
                .scale(0.7f)
        )
    }
}

/**
 * Shows a label and an invoice switch in one row, reusing PrintedQuoteToggleColumn so the switch
 * lines up with those beside the fields.
 */
@Composable
fun PaymentMethodOnInvoiceToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    editable: Boolean = true,
    toggleSemanticsDescription: String = "On invoice"
) {
    // Vertically centred, because the label is a single text rather than a field that can grow.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // weight(1f) lets long labels wrap while the switch keeps its 48 dp at the end.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTextSizes.button,
            modifier = Modifier.weight(1f)
        )
        // editable is passed as enabled, so a read-only row shows the switch but blocks changes.
        PrintedQuoteToggleColumn(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = editable,
            toggleSemanticsDescription = toggleSemanticsDescription
        )
    }
}

/**
 * Outlined text field for an additional invoice payment id, with a validation message and an
 * "On invoice" quote toggle beside it.
 */
@Composable
fun AdditionalInvoicePaymentOutlinedField(
    outlineLabel: String,
    idHint: String,
    value: String,
    editable: Boolean,
    quoteChecked: Boolean,
    onQuoteCheckedChange: (Boolean) -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Supplies the debounce delay used by the collector below.
    val env = LocalEnv.current
    // The field edits this state directly, and the caller hears of changes only after the
    // debounce.
    val fieldState = rememberTextFieldState(value)
    // The collector below starts once per field state, so it reads the latest value and callback.
    val currentValue by rememberUpdatedState(value)
    // Without this, the long-lived collector would keep calling the first callback it captured.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // The text last reported up: its echo must not reset what was typed during the debounce.
    var pendingEcho by remember { mutableStateOf<String?>(null) }
    // Keep the field in step with outside changes of the value.
    LaunchedEffect(value) {
        // When the new value equals the text this field last reported, it is treated as that
        // report coming back. The marker is cleared and the field is left alone. For example, "ab"
        // is reported while the user types on to "abc"; when "ab" comes back, "abc" stays.
        if (value == pendingEcho) {
            pendingEcho = null
        } else if (fieldState.text.toString() != value) {
            fieldState.setTextAndPlaceCursorAtEnd(value)
        }
    }
    // Keyed on the field state only, so typing does not restart the collector and reset its
    // debounce.
    LaunchedEffect(fieldState) {
        // Pairs the text with the current value, so a change on either side is seen. When they
        // match there is nothing to report.
        snapshotFlow { fieldState.text.toString() to currentValue }
            .distinctUntilChanged()
            .collect { (text, baseline) ->
                if (text != baseline) {
                    // collect handles one pair at a time, so text typed during this delay is
                    // picked up on the next pass.
                    delay(env.textFieldDebounceMs)
                    // Set before the callback, so the echo that the callback causes is already
                    // marked when the value effect runs.
                    pendingEcho = text
                    // Reports the text read before the delay. Later typing is reported on a later
                    // pass.
                    currentOnValueChange(text)
                }
            }
    }
    // Validation reads the state's text, not `value`, so errors follow what is typed without
    // waiting for the debounce.
    val raw = fieldState.text.toString()
    // Decided by PaymentMethodIdFormat.emailInvalidWhenContainsAt; read-only fields are never
    // flagged.
    val emailErr =
        editable && PaymentMethodIdFormat.emailInvalidWhenContainsAt(raw)
    // Decided by PaymentMethodIdFormat.phoneInvalidWhenNanpSized, again only while editable.
    val phoneErr =
        editable && PaymentMethodIdFormat.phoneInvalidWhenNanpSized(raw)
    val fieldError = emailErr || phoneErr
    // When both checks fail, the email message wins.
    val errMsg =
        when {
            emailErr -> "Enter a valid email address."
            phoneErr -> "Enter a valid 10-digit US number."
            else -> null
        }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Unlike the other fields, this one is disabled when not editable, so its colours change
        // and it takes no focus. The text grows from 1 to 8 lines.
        OutlinedTextField(
            state = fieldState,
            modifier = Modifier.weight(1f),
            enabled = editable,
            readOnly = !editable,
            textStyle = IndInputDefaults.valueTextStyleProminent(),
            labelPosition = TextFieldLabelPosition.Attached(alwaysMinimize = true),
            label = { IndInputDefaults.Label(outlineLabel) },
            placeholder = { Text(idHint, style = IndInputDefaults.outlineFieldPlaceholderStyle()) },
            supportingText =
                if (fieldError) {
                    {
                        // fieldError is true only when emailErr or phoneErr is, so errMsg is set
                        // whenever this text is shown.
                        Text(
                            errMsg!!,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = AppTextSizes.sm,
                        )
                    }
                } else {
                    // No supporting text leaves no empty space under a valid field.
                    null
                },
            isError = fieldError,
            keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    keyboardType = KeyboardType.Text,
                ),
            lineLimits = TextFieldLineLimits.MultiLine(minHeightInLines = 1, maxHeightInLines = 8),
            shape = IndInputDefaults.shape,
            colors = IndInputDefaults.outlinedColors(enabled = true),
        )
        // The label is fixed at "On invoice" here rather than taken from a parameter.
        PrintedQuoteToggleColumn(
            checked = quoteChecked,
            onCheckedChange = onQuoteCheckedChange,
            enabled = editable,
            toggleSemanticsDescription = "On invoice",
        )
    }
}

/**
 * Payment-method text field: one row with the outlined input and a **printed quote** toggle
 * aligned to the **top-end** of the row.
 */
@Composable
fun AvailablePaymentMethodOutlinedField(
    outlineLabel: String,
    idHint: String,
    value: String,
    editable: Boolean,
    quoteChecked: Boolean,
    onQuoteCheckedChange: (Boolean) -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Supplies showToast for the length warning below.
    val env = LocalEnv.current
    // Checked against the caller's value, because this field has no state of its own.
    val pmEmailInvalid = editable && PaymentMethodIdFormat.emailInvalidWhenContainsAt(value)
    // Both checks are skipped while the field is not editable.
    val pmNanpInvalid = editable && PaymentMethodIdFormat.phoneInvalidWhenNanpSized(value)
    // Either failure puts the field in the error state.
    val pmAnyInvalid = pmEmailInvalid || pmNanpInvalid
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Input is capped at 75 characters; a toast is shown when the limit is exceeded.
        val onToastValueChange = remember(env, onValueChange) {
            { next: String ->
                if (dataEntryExceedsLimit(next.length, 75)) {
                    // The warning depends on dataEntryExceedsLimit with 75 for the raw edit; no
                    // phone or email mapping happens first.
                    env.showToast(dataEntryLimitExceededToastText(75))
                }
                // Every edit, including one that triggers the toast, reaches the caller clamped by
                // clampToDataEntryMaxLength(75).
                onValueChange(next.clampToDataEntryMaxLength(75))
            }
        }
        // The field stays enabled; it is read-only when not editable.
        OutlinedTextField(
            value = value,
            onValueChange = onToastValueChange,
            modifier = Modifier.weight(1f),
            readOnly = !editable,
            textStyle = IndInputDefaults.valueTextStyleProminent(),
            label = { IndInputDefaults.Label(outlineLabel) },
            placeholder = {
                Text(
                    idHint,
                    style = IndInputDefaults.outlineFieldPlaceholderStyle(),
                )
            },
            supportingText = if (pmAnyInvalid) {
                {
                    // One text covers both failures, with the email message taking priority.
                    Text(
                        when {
                            // Any non-email failure here is the phone check, so the phone message
                            // is the fallback.
                            pmEmailInvalid -> "Enter a valid email address."
                            else -> "Enter a valid 10-digit US number."
                        },
                        color = MaterialTheme.colorScheme.error,
                        fontSize = AppTextSizes.sm,
                    )
                }
            } else {
                // Valid input shows no supporting text at all.
                null
            },
            isError = pmAnyInvalid,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Text,
            ),
            singleLine = false,
            maxLines = 8,
            minLines = 1,
            shape = IndInputDefaults.shape,
            colors = IndInputDefaults.outlinedColors(enabled = true),
        )
        // Disabled together with the field, so read-only rows cannot change the invoice flag.
        PrintedQuoteToggleColumn(
            checked = quoteChecked,
            onCheckedChange = onQuoteCheckedChange,
            enabled = editable,
            toggleSemanticsDescription = "On invoice",
        )
    }
}

/** Read-only dropdown for picking a US state code; a blank code shows [placeholder]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IndUsStateSelector(
    selectedCode: String,
    onCodeChange: (String) -> Unit,
    label: String,
    placeholder: String,
    clearSelectionLabel: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isError: Boolean = false,
) {
    // Local menu state. It is opened and closed through onExpandedChange only while enabled.
    var expanded by remember { mutableStateOf(false) }
    // A blank code shows the placeholder text. Any other code shows the label
    // UsStateCodes.displayLabel returns.
    val summary =
        if (selectedCode.isBlank()) {
            placeholder
        } else {
            UsStateCodes.displayLabel(selectedCode)
        }
    // expanded && enabled keeps the box closed while disabled, and onExpandedChange ignores
    // requests while disabled.
    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = modifier,
    ) {
        // PrimaryNotEditable makes the whole read-only field open the menu. onValueChange ignores
        // input because the text always comes from the selected code.
        OutlinedTextField(
            value = summary,
            onValueChange = {},
            modifier =
                Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled)
                    .fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            textStyle = IndInputDefaults.valueTextStyleProminent(),
            label = { IndInputDefaults.Label(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            isError = isError,
            shape = IndInputDefaults.shape,
            colors = IndInputDefaults.outlinedColors(selected = true),
        )
        // A tap outside the menu closes it without changing the selection.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = CardElevated,
        ) {
            // The clear entry reports an empty code, which brings back the placeholder, and is
            // marked selected while no code is set.
            DropdownMenuItem(
                text = { IndPickerOptionLabel(clearSelectionLabel, selected = selectedCode.isBlank()) },
                onClick = { onCodeChange(""); expanded = false },
            )
            // Entries follow UsStateCodes.sortedByName, but each one reports the code, not the
            // name.
            for (code in UsStateCodes.sortedByName.map { it.code }) {
                // Each entry uses the same label the field shows once it is chosen.
                val opt = UsStateCodes.displayLabel(code)
                // An exact code match marks the chosen entry. Choosing any entry reports its code
                // and closes the menu.
                val selected = selectedCode == code
                DropdownMenuItem(
                    text = { IndPickerOptionLabel(opt, selected = selected) },
                    onClick = { onCodeChange(code); expanded = false },
                )
            }
        }
    }
}
