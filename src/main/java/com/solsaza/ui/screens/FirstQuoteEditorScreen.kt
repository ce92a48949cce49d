/*
 * Collects a single line item (description, quantity, price) for one client, shows a live grand
 * total, and passes a built Quote to the caller on save. Payment terms and sales tax rate are read
 * once from the registry and captured by the local draftQuote function, which both the preview and
 * validateForSave rely on. Each text field replaces its MutableState holder through withValue, and
 * any change to the three field texts recomputes the preview. Saving validates first, then calls
 * onSave, whose Boolean result decides whether the status line is cleared or shows a storage hint.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.ClientManager
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.MoneyFormat
import com.solsaza.logic.ProfileDateFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuoteOrderNumber
import com.solsaza.logic.withValue
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.TaxConfiguration
import com.solsaza.logic.billing.withClientProfileSnapshot
import com.solsaza.logic.model.Money
import com.solsaza.ui.IndInputDefaults
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.theme.AppTextSizes

/**
 * Editor for a client's first quote: a single line item, a live total preview and a save action.
 */
@Composable
fun FirstQuoteEditorScreen(
    client: BusinessClient,
    seedStarterLine: Boolean = false,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onSave: (Quote) -> Boolean = { true },
) {
    // The registry may be null; the safe calls below then give null, and each value falls back to
    // its built-in default.
    val registry = remember { ClientManager.registryManager }
    val defaultTerms = remember {
        val willDo = registry?.loadData("DF_PAY_TERMS")
        // A missing value, an empty string and the stored code "DUE_ON_COMPLETION" all become the
        // readable "Due on completion"; any other stored text is used as it is.
        if (willDo == null || willDo == "" || willDo == "DUE_ON_COMPLETION") "Due on completion" else willDo
    }
    val baseSalesTaxRate = remember {
        // Text that does not parse as a Double is treated the same as a missing value, so "abc"
        // gives 0.0825.
        registry?.loadData("RT_SALES_TAX")?.toDoubleOrNull() ?: 0.0825
    }

    // Keyed on seedStarterLine, so flipping the flag recreates this state with or without the
    // "Service call" seed and discards typed text; quantity below is keyed the same way and resets
    // to "1".
    val description = remember(seedStarterLine) {
        mutableStateOf(InputFieldState(if (seedStarterLine) "Service call" else "", label = "Description"))
    }
    val quantity = remember(seedStarterLine) { mutableStateOf(InputFieldState("1", label = "Quantity")) }
    // Not keyed, so the typed price survives a change of seedStarterLine.
    val unitPrice = remember { mutableStateOf(InputFieldState("", label = "Price (\$)")) }

    val statusMessage = remember { mutableStateOf("") }

    // Builds a one-line Quote from the current field text; an unparsable quantity becomes 0.0, and
    // the price drops "$" and "," first, so "$1,250.50" becomes 1250.5 while "abc" becomes 0.0.
    fun draftQuote(): Quote {
        val desc = description.value.value.trim()
        val qty = quantity.value.value.trim().toDoubleOrNull() ?: 0.0
        val price = Money.fromDouble(
            unitPrice.value.value.trim().replace("$", "").replace(",", "").toDoubleOrNull() ?: 0.0
        )
        // The single line is always marked taxable, so the tax settings below always apply to it.
        val line = LineItem(
            description = desc,
            quantity = qty,
            unitPrice = price,
            isTaxable = true,
        )
        // QuoteOrderNumber.allocateSevenDigitId runs on every call, including each preview
        // recomputation, not only on save.
        return Quote(
                quoteId = QuoteOrderNumber.allocateSevenDigitId(),
                date = ProfileDateFormat.todayIsoForStorage(),
                items = listOf(line),
                paymentTerms = defaultTerms,
                downPaymentPercentage = 0.0,
                config = TaxConfiguration(
                    salesTaxRate = baseSalesTaxRate,
                    pricesIncludeSalesTax = ProfileManager.profile.defaultQuotePricesIncludeSalesTax,
                ),
            ).withClientProfileSnapshot(client)
    }

    // Returns null and sets an error message on the first failed check; on success it clears the
    // message and returns a fresh draft. The price is not checked here, so a zero or unparsable
    // price still saves.
    fun validateForSave(): Quote? {
        val desc = description.value.value.trim()
        if (desc.isEmpty()) {
            statusMessage.value = "Add a description or price on at least one line before locking."
            return null
        }
        val qty = quantity.value.value.trim().toDoubleOrNull() ?: 0.0
        // Both unparsable text and non-positive numbers fail here, since parse failures were
        // turned into 0.0; "-2" and "x" are both rejected.
        if (qty <= 0.0) {
            statusMessage.value = "Enter a valid quantity."
            return null
        }
        statusMessage.value = ""
        return draftQuote()
    }

    // Recomputed only when one of the three field texts changes; the registry defaults and the
    // profile flag are not keys, so a change to them alone does not refresh the total. A blank
    // description yields null, which hides the total line.
    val previewTotal = remember(description.value.value, quantity.value.value, unitPrice.value.value) {
        if (description.value.value.trim().isEmpty()) null else draftQuote().grandTotal
    }

    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Quote",
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
            )
        },
    ) { padding ->
        ProfessionalBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = client.displayName,
                fontSize = AppTextSizes.lg,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Enter at least one line item, then save to create your first quote on this PC.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTextSizes.sm,
            )
            with(IndInputDefaults) {
                FormSectionCard(title = "Line items") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        LegalComplianceOutlinedField(
                            outlineLabel = description.value.label,
                            value = description.value.value,
                            editable = true,
                            keyboardType = KeyboardType.Text,
                            singleLine = true,
                            onValueChange = { description.value = description.value.withValue(it) },
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            LegalComplianceOutlinedField(
                                outlineLabel = quantity.value.label,
                                value = quantity.value.value,
                                editable = true,
                                keyboardType = KeyboardType.Decimal,
                                modifier = Modifier.weight(0.35f),
                                singleLine = true,
                                onValueChange = { quantity.value = quantity.value.withValue(it) },
                            )
                            LegalComplianceOutlinedField(
                                outlineLabel = unitPrice.value.label,
                                value = unitPrice.value.value,
                                editable = true,
                                keyboardType = KeyboardType.Decimal,
                                modifier = Modifier.weight(0.65f),
                                singleLine = true,
                                onValueChange = { unitPrice.value = unitPrice.value.withValue(it) },
                            )
                        }
                    }
                }
            }
            // Drawn only while previewTotal is non-null, that is while the description has text.
            previewTotal?.let { total ->
                Text(
                    text = "Total: ${MoneyFormat.format(total)}",
                    fontSize = AppTextSizes.md,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // The error line takes up no space while the message is empty.
            if (statusMessage.value.isNotEmpty()) {
                Text(
                    text = statusMessage.value,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = AppTextSizes.sm,
                )
            }
            Spacer(Modifier.height(8.dp))
            // When validation fails, return@Button leaves the click handler early and keeps the
            // message that validateForSave set.
            Button(
                modifier = Modifier.align(Alignment.End),
                onClick = {
                    val quote = validateForSave() ?: return@Button
                    if (onSave(quote)) {
                        statusMessage.value = ""
                    } else {
                        // A false result from onSave leaves the fields untouched, so tapping Save
                        // again retries with the same input.
                        statusMessage.value = "Free a little storage, close other apps, then tap Save again."
                    }
                },
            ) {
                Text("Save quote")
            }
        }
        }
    }
}
