/*
 * Compose building blocks for a quote editor: a totals footer, one editable line-item row, an
 * email send button and a top bar with a save action, plus plain helpers that filter typed
 * quantity and money text, format a down-payment percent and make a blank grid line. Data flows
 * one way: callers pass in current text or preformatted amounts and get edits back through
 * callbacks. These composables keep no quote state of their own; the footer's help-dialog flag is
 * the only remembered state. An isLocked flag switches the footer and the line row between
 * read-only text and editable fields.
 */
package com.solsaza.ui.quote

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsDates
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.MoneyFormat
import com.solsaza.logic.model.Money
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaFormCheckboxColors
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.electricCyan
import com.solsaza.ui.graphiteText
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.safetyYellow
import com.solsaza.ui.textDim
import com.solsaza.ui.textDisabled
import com.solsaza.ui.theme.AppTextSizes
import kotlin.math.abs
import kotlin.math.round

/**
 * Shows amounts the caller has already formatted and does no arithmetic itself. From top to bottom
 * it shows subtotal, an optional discount, tax, a divider and the total estimate, then the payment
 * terms and down payment as either plain text or input fields.
 */
@Composable
fun QuoteStickyTotalsFooter(
    modifier: Modifier = Modifier,
    subtotalAmount: String,
    discountLabel: String?,
    discountAmount: String?,
    taxLabel: String,
    taxAmount: String,
    grandAmount: String,
    paymentTermsField: InputFieldState,
    onPaymentTermsChange: (InputFieldState) -> Unit,
    downPaymentField: InputFieldState,
    onDownPaymentChange: (InputFieldState) -> Unit,
    isLocked: Boolean,
    pricesIncludeSalesTax: Boolean,
) {
    // Remembered across recompositions so the dialog stays open while the footer redraws. It is
    // set to true only by the help icon, which appears only for tax-inclusive pricing, and both
    // dismiss and confirm set it back to false.
    var showTaxInclusiveHelp by remember { mutableStateOf(false) }
    if (showTaxInclusiveHelp) {
        SolsaZaHelpSheetDialog(
            onDismissRequest = { showTaxInclusiveHelp = false },
            title = "Tax-inclusive pricing",
            body = "Tax-inclusive: taxable line totals include tax; the sales tax line is the estimated tax portion of those amounts.",
            onConfirm = { showTaxInclusiveHelp = false },
        )
    }

    // The card itself is transparent with zero elevation, and the inner Column paints the
    // cardElevated background, so the 1dp stroke border is the card's only visible edge.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(
            Modifier
                .background(cardElevated)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("Subtotal", color = textDim, fontSize = AppTextSizes.button)
                Text(subtotalAmount, color = graphiteText, fontWeight = FontWeight.Bold)
            }
            // The discount row appears only when both label and amount are non-null; if either is
            // null the whole row is skipped. A minus sign is prepended, so an amount passed as
            // "$5.00" shows as "-$5.00".
            if (discountLabel != null && discountAmount != null) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(discountLabel, color = textDim, fontSize = AppTextSizes.button)
                    Text(
                        "-$discountAmount",
                        color = safetyYellow,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(taxLabel, color = textDim, fontSize = AppTextSizes.button)
                    // The help icon sits next to the tax label only in tax-inclusive mode, because
                    // the dialog explains that the tax line is then the estimated tax portion of
                    // the line totals.
                    if (pricesIncludeSalesTax) {
                        SolsaZaHelpIconButton(
                            contentDescription = "Help: tax-inclusive pricing",
                            onClick = { showTaxInclusiveHelp = true },
                            modifier = Modifier.padding(start = 2.dp),
                            size = 18.dp,
                        )
                    }
                }
                Text(taxAmount, color = graphiteText, fontWeight = FontWeight.Bold)
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = cardStroke)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    "Total estimate",
                    color = electricCyan,
                    fontSize = AppTextSizes.lg,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    grandAmount,
                    color = electricCyan,
                    fontSize = AppTextSizes.lg,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.height(16.dp))
            // When locked, both values are shown as plain text. A blank down payment shows as
            // "0%", and "10" shows as "10%".
            if (isLocked) {
                IndInputDefaults.MutedLabelAbove("Payment terms")
                Text(paymentTermsField.text, color = graphiteText, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(12.dp))
                IndInputDefaults.MutedLabelAbove("Down payment (% of quote total)")
                Text(
                    "${downPaymentField.text.ifBlank { "0" }}%",
                    color = graphiteText,
                    fontWeight = FontWeight.SemiBold,
                )
            } else {
                // Each keystroke wraps the raw string in a new InputFieldState(s), so every
                // property of the new state except text takes its constructor default. The
                // remember is keyed on the callback, so the wrapper lambda is rebuilt only when a
                // different callback is passed.
                IndInputDefaults.UnboxedSettingsField(
                    label = "Payment terms",
                    value = paymentTermsField.text,
                    onValueChange = remember(onPaymentTermsChange) { { s: String -> onPaymentTermsChange(InputFieldState(s)) } },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // The label is empty and the placeholder carries the description instead. The
                // number keyboard only suggests digits, and this field does no filtering of what
                // is typed.
                IndInputDefaults.UnboxedSettingsField(
                    label = "",
                    value = downPaymentField.text,
                    onValueChange = remember(onDownPaymentChange) { { s: String -> onDownPaymentChange(InputFieldState(s)) } },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    suffix = "%",
                    placeholder = "Down payment (% of quote total)",
                )
            }
        }
    }
}

/** Formats a down-payment percent (as the quote stores it, 0–100) for the input field; blank when zero. */
fun formatDownPaymentPercentForField(fraction: Double): String =
    if (fraction == 0.0) {
        ""
    } else {
        // The value is used as a percent with no scaling by 100. A nonzero value very close to
        // zero, such as 1e-7, is within 1e-6 of 0 and shows as "0", not blank. Negative zero
        // compares equal to 0.0 and gives blank.
        val pct = fraction
        // Values within 1e-6 of a whole percent are shown without decimals. For example, 7.0 gives
        // "7" and 12.5 gives "12.5".
        if (abs(pct - round(pct)) < 1e-6) round(pct).toInt().toString() else pct.toString()
    }

/**
 * fillMaxSize makes the button take all the space its modifier allows, so the caller sets its
 * size. With stackedLabel, the icon sits above a smaller label of up to two centered lines and the
 * horizontal padding narrows from 12dp to 6dp. Otherwise the icon and label share one row.
 */
@Composable
fun QuoteEmailDeliveryButton(
    label: String,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(8.dp),
    stackedLabel: Boolean = false,
) {
    Button(
        onClick,
        modifier.fillMaxSize(),
        enabled = enabled,
        shape = shape,
        colors = SolsaZaFilledPrimaryButtonColors(),
        contentPadding =
            PaddingValues(
                horizontal = if (stackedLabel) 6.dp else 12.dp,
                vertical = 4.dp,
            ),
    ) {
        if (stackedLabel) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The content description goes on the icon, so screen readers announce it
                // alongside the visible label text.
                Icon(
                    Icons.Default.Email,
                    contentDescription = contentDescription,
                    Modifier.size(18.dp),
                    tint = solsaZaStandardBrandWhite,
                )
                Text(
                    text = label,
                    color = solsaZaStandardBrandWhite,
                    fontSize = AppTextSizes.sm,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = AppTextSizes.lineTight,
                    maxLines = 2,
                )
            }
        } else {
            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Email,
                    contentDescription = contentDescription,
                    Modifier.size(16.dp),
                    tint = solsaZaStandardBrandWhite,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = label,
                    color = solsaZaStandardBrandWhite,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Keeps only digits and then the first 8 of them, so decimal points and signs are dropped and the
 * result is a whole number. For example, "1,250.5x" becomes "12505". Empty input stays empty.
 */
fun filterQuoteQtyInput(input: String): String{
    return input.filter { it.isDigit() }.take(8)
}
/**
 * Keeps digits, '.' and '-' up to 16 characters, so "$-1,234.50" becomes "-1234.50". Only
 * characters are filtered; where the '.' and '-' appear and how many there are is left to whatever
 * parses the result.
 */
fun filterQuoteMoneyInput(input: String): String{
    return input.filter { it.isDigit() || it == '.' || it == '-' }.take(16)
}
/**
 * rowId is taken from the clock in epoch milliseconds. A new line starts with empty text in every
 * field and is taxable by default.
 */
fun emptyQuoteGridLine(): GridItem {
    return GridItem(
        rowId = OpsDates.epochMillisNow(),
        description = InputFieldState(""),
        quantity = InputFieldState(""),
        unitPrice = InputFieldState(""),
        isTaxable = true,
        unitCost = InputFieldState(""),
    )
}

/**
 * Parses the line's text on every recomposition to show its extension, unit price times quantity.
 * A locked line shows a read-only summary; otherwise it shows description, quantity, price, cost
 * and taxable inputs, and each edit is passed straight back through its callback.
 */
@Composable
fun QuoteLineEditorRow(
    index: Int,
    line: GridItem,
    isLocked: Boolean,
    showQuickPick: Boolean,
    onDescriptionChange: (String) -> Unit,
    onQuantityChange: (String) -> Unit,
    onUnitPriceChange: (String) -> Unit,
    onTaxableChange: (Boolean) -> Unit,
    onUnitCostChange: (String) -> Unit,
    onRequestQuickPick: () -> Unit,
) {
    // In the editable view a blank or non-numeric quantity counts as 0, so quantity "" with price
    // 10 shows an extension of 0. The locked summary instead treats a blank quantity as 1.
    val qty = line.quantity.text.toDoubleOrNull() ?: 0.0
    val unit = Money.parseFromInput(line.unitPrice.text)
    // Parsed here so the locked view can decide whether to show a cost; the editable view shows
    // only the raw cost text.
    val unitCost = Money.parseFromInput(line.unitCost.text)
    val ext = unit.times(qty)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Row numbers start at 1, so index 0 is shown as "1.".
            Text(
                "${index + 1}.",
                modifier = Modifier.width(22.dp).padding(top = 10.dp),
                color = textDim,
                fontSize = AppTextSizes.sm,
            )
            Column(Modifier.weight(1f)) {
                if (isLocked) {
                    Text(
                        line.description.text.ifBlank { "—" },
                        color = graphiteText,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // With quantity "3" and price 12.50 this reads "3 × 12.50  ·  Ext 37.50" in
                    // MoneyFormat's style, followed by "  ·  Taxable" when the line is taxable. A
                    // blank quantity shows "1" and is priced as 1.
                    Text(
                        buildString {
                            append(line.quantity.text.ifBlank { "1" })
                            append(" × ")
                            append(MoneyFormat.format(unit))
                            append("  ·  ")
                            append("Ext")
                            append(' ')
                            // A locked line shows what was saved, where a blank quantity counts as 1.
                            append(MoneyFormat.format(unit.times(line.quantity.text.toDoubleOrNull() ?: 1.0)))
                            if (line.isTaxable) {
                                append("  ·  ")
                                append("Taxable")
                            }
                        },
                        color = textDim,
                        fontSize = AppTextSizes.sm,
                    )
                    // Cost is shown only when its text is non-blank and parses to a nonzero
                    // amount, so a typed "0" still shows "—".
                    Text(
                        text = "Cost: ${if (line.unitCost.text.isNotBlank() && !unitCost.isZero()) MoneyFormat.format(unitCost) else "—"}",
                        color = textDim,
                        fontSize = AppTextSizes.sm,
                    )
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A fresh state is built from the text each time with the label
                        // "Description", and only the edited text is passed back to the caller.
                        IndInputDefaults.OutlinedInputField(
                            state = InputFieldState(line.description.text, label = "Description"),
                            onValueChange = remember(onDescriptionChange) { { s: InputFieldState -> onDescriptionChange(s.text) } },
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            singleLine = false,
                            minLines = 1,
                            maxLines = 3,
                        )
                        // The quick-pick button appears only when showQuickPick is true, and
                        // tapping it just calls onRequestQuickPick.
                        if (showQuickPick) {
                            IconButton(onClick = onRequestQuickPick, modifier = Modifier.size(40.dp)) {
                                quickPickIconContent()
                            }
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Quantity, price and cost edits go to the callbacks as raw strings; this
                        // row applies none of the input filters, and the keyboard types only
                        // suggest what can be typed.
                        IndInputDefaults.UnboxedSettingsField(
                            label = "",
                            value = line.quantity.text,
                            onValueChange = onQuantityChange,
                            modifier = Modifier.width(108.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            placeholder = "Qty:",
                        )
                        IndInputDefaults.UnboxedSettingsField(
                            label = "Price",
                            value = line.unitPrice.text,
                            onValueChange = onUnitPriceChange,
                            modifier = Modifier.weight(1f).padding(start = 6.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                        // The fixed QuoteLineMoneyColumnWidth keeps the end-aligned extension
                        // amounts lined up from row to row.
                        Text(
                            text = MoneyFormat.format(ext),
                            modifier = Modifier.width(QuoteLineMoneyColumnWidth),
                            color = graphiteText,
                            fontSize = AppTextSizes.button,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End,
                        )
                    }
                    IndInputDefaults.UnboxedSettingsField(
                        label = "Cost",
                        value = line.unitCost.text,
                        onValueChange = onUnitCostChange,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Tapping the checkbox only reports the new value through onTaxableChange;
                        // the box shows line.isTaxable until the caller passes an updated line.
                        Checkbox(
                            checked = line.isTaxable,
                            onCheckedChange = onTaxableChange,
                            colors = SolsaZaFormCheckboxColors(),
                        )
                        Text("Taxable", color = textDim, fontSize = AppTextSizes.sm)
                    }
                }
            }
        }
    }
}

/** Returns the modifier unchanged. */
fun Modifier.quotePrimaryCallout(
    enabled: Boolean,
    shape: Shape,
): Modifier = this

/**
 * The save icon runs onDone only when there are unsaved changes, then always runs onLock, in that
 * order. The click lambda is remembered with hasUnsavedChanges and both callbacks as keys, so it
 * never acts on an outdated unsaved-changes flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuoteEditFocusTopBar(
    onBack: () -> Unit,
    onDone: () -> Unit,
    onLock: () -> Unit,
    lockButtonEnabled: Boolean,
    hasUnsavedChanges: Boolean,
) {
    TopAppBar(
        title = { quoteTitleContent() },
        navigationIcon = { IconButton(onBack) { backIconContent() } },
        actions = {
            val onSave = remember(hasUnsavedChanges, onDone, onLock) { { if (hasUnsavedChanges) onDone(); onLock() } }
            IconButton(onClick = onSave, enabled = lockButtonEnabled) {
                // The tint follows lockButtonEnabled, so a disabled save button uses the
                // textDisabled color instead of cobaltPrimary.
                Icon(
                    Icons.Default.Save,
                    contentDescription = "Save quote",
                    tint = if (lockButtonEnabled) cobaltPrimary else textDisabled,
                )
            }
        },
    )
}
