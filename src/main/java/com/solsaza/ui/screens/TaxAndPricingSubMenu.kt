/*
 * Renders a tax and pricing settings panel with three cards: default sales-tax and federal-reserve
 * rates, exact-cent versus nickel-rounded amount display, and the tax mode for new quote lines.
 * The rate fields take their starting text from the foundations registry and save on every edit
 * through SettingsRegistryActions.saveSetting, converting between the percentages shown and the
 * fractions stored. Each chip row reads a flag from ProfileManager.profile, saves a copied profile
 * on click, then calls onBumpProfileRevision so the caller can raise profileRevision. A new
 * revision reloads both the registry and the profile snapshot. One nullable title/body pair drives
 * the help sheet shared by all three cards.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.withValue
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.host.SettingsRegistryActions

/**
 * The chips show a new selection only when the caller passes a changed profileRevision after
 * onBumpProfileRevision. With the defaults of 0 and a no-op callback, a click is saved but the
 * highlight stays as it was.
 */
@Composable
fun TaxAndPricingSubMenu(
    profileRevision: Int = 0,
    onBumpProfileRevision: () -> Unit = {},
) {
    // Keyed on profileRevision, so the registry is read once per revision rather than on every
    // recomposition. A key missing from it reaches formatToPercentage as null and shows as "0".
    val registry = remember(profileRevision) { SettingsRegistryActions.loadFoundations() }
    // This snapshot only feeds the two selection flags below; the click handlers read
    // ProfileManager.profile again, so each copy starts from the latest saved profile.
    val profile = remember(profileRevision) { ProfileManager.profile }
    val cashNickel = profile.cashRoundToNearestNickel
    val quoteTaxIncl = profile.defaultQuotePricesIncludeSalesTax
    // Null means no sheet is open; a help icon assigns a title/body pair and the host's dismiss
    // callback clears it. It is not keyed on profileRevision, so an open sheet stays open across a
    // revision bump.
    var helpSheet by remember { mutableStateOf<Pair<String, String>?>(null) }
    SolsaZaHelpSheetHost(helpSheet) { helpSheet = null }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                RegionalSectionTitleRow(
                    "Default tax rates",
                    "How default tax rates work",
                    {
                        // The pair's first value is the sheet title and the second is the body
                        // text.
                        helpSheet = "Default tax rates" to
                            "These are account defaults—each quote can use its own sales tax and federal reserve rates.\n\n" +
                            "On quotes you mark each line as taxable or not. The sales tax and federal reserve rates below apply to calculations. " +
                            "N78-Ops does not remit taxes or pay authorities for you. Quote tax lines use only the rates and rules you enter in the app. " +
                            "All tax calculations you rely on for your business, and all tax reporting and compliance with your authorities, are solely your responsibility.\n\n" +
                            "Planning only: job-profit estimates and optional tax-year CSV. Not sales tax on customer invoices."
                    },
                )
                // This remember has no key, so the field state is built once. A later
                // profileRevision reloads the registry but does not reseed this text. For example,
                // a stored "0.0825" moves two places to 8.25, is scaled to 8.250000, and is
                // stripped back to "8.25".
                var salesTax by remember {
                    mutableStateOf(
                        InputFieldState(
                            value = formatToPercentage(registry["RT_SALES_TAX"]),
                            label = "Sales tax rate",
                        ),
                    )
                }
                // The local state takes the raw text first, so the field echoes exactly what was
                // typed; the parsed fraction is saved afterwards. Typing "7" saves "0.07", and "7
                // %" does the same after the suffix is removed. Empty or unparsable text such as
                // "7a" saves "0" while the field still shows what was typed.
                LegalComplianceOutlinedField(
                    outlineLabel = salesTax.label,
                    value = salesTax.value,
                    editable = true,
                    onValueChange = { raw ->
                        salesTax = salesTax.withValue(raw)
                        SettingsRegistryActions.saveSetting("RT_SALES_TAX", parseFromPercentage(raw))
                    },
                    keyboardType = KeyboardType.Decimal,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    imeAction = ImeAction.Done,
                    outputTransformation = PercentSuffixOutputTransformation,
                )
                // Same pattern as the sales-tax field, under the RT_FED_SAVE key. Its edits go
                // through the same conversion and store "0" when the text cannot be parsed.
                var fedSave by remember {
                    mutableStateOf(
                        InputFieldState(
                            value = formatToPercentage(registry["RT_FED_SAVE"]),
                            label = "Federal tax reserve",
                        ),
                    )
                }
                LegalComplianceOutlinedField(
                    outlineLabel = fedSave.label,
                    value = fedSave.value,
                    editable = true,
                    onValueChange = { raw ->
                        fedSave = fedSave.withValue(raw)
                        SettingsRegistryActions.saveSetting("RT_FED_SAVE", parseFromPercentage(raw))
                    },
                    keyboardType = KeyboardType.Decimal,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    imeAction = ImeAction.Done,
                    outputTransformation = PercentSuffixOutputTransformation,
                )
            }
        }
        // Styled the same as the rate card, so the three cards look alike.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                RegionalSectionTitleRow(
                    "Cash-style amount display",
                    "Help: cash-style amount display",
                    {
                        helpSheet = "Cash-style amount display" to
                            "How dollar amounts appear in the app, HTML documents, and exports. " +
                            "Quote math and card charges stay exact to the cent. Nearest \$0.05 matches cash-style totals as pennies disappear from circulation."
                    },
                )
                // Each chip gets weight 1f, so the two options split the row evenly. Exactly one
                // of them is selected, because both read the single cashNickel flag.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // saveProfile runs before onBumpProfileRevision, so the profile reloaded under
                    // the new revision already holds the changed flag. copy changes only
                    // cashRoundToNearestNickel.
                    SettingsThemeChip(
                        label = "Exact cents",
                        isSelected = !cashNickel,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(cashRoundToNearestNickel = false),
                            )
                            onBumpProfileRevision()
                        },
                    )
                    // Mirrors the exact-cents chip with the flag set to true; clicking the chip
                    // that is already selected saves the same value again.
                    SettingsThemeChip(
                        label = "Nearest \$0.05",
                        isSelected = cashNickel,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(cashRoundToNearestNickel = true),
                            )
                            onBumpProfileRevision()
                        },
                    )
                }
            }
        }
        // Third card, with the same styling as the other two.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                RegionalSectionTitleRow(
                    "New quote line prices",
                    "Help: new quote line prices",
                    {
                        helpSheet = "New quote line prices" to
                            "Tax-inclusive: taxable unit prices include sales tax (VAT-style). " +
                            "Tax-exclusive: add tax at the end (default). Each saved quote remembers its mode."
                    },
                )
                // Both chips read quoteTaxIncl, so only one of them appears selected at a time.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Writes defaultQuotePricesIncludeSalesTax = false, with the same
                    // save-then-bump order as the cash-display chips.
                    SettingsThemeChip(
                        label = "Tax added at end",
                        isSelected = !quoteTaxIncl,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(defaultQuotePricesIncludeSalesTax = false),
                            )
                            onBumpProfileRevision()
                        },
                    )
                    // Sets defaultQuotePricesIncludeSalesTax to true and leaves every other
                    // profile field as it is in the current saved profile.
                    SettingsThemeChip(
                        label = "Prices include tax",
                        isSelected = quoteTaxIncl,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(defaultQuotePricesIncludeSalesTax = true),
                            )
                            onBumpProfileRevision()
                        },
                    )
                }
            }
        }
    }
}

// Stored rates are fractions (0.07); the fields show percentages (7).
private fun formatToPercentage(value: String?): String =
    value?.trim()?.toBigDecimalOrNull()?.movePointRight(2)?.setScale(6, java.math.RoundingMode.HALF_UP)?.stripTrailingZeros()?.toPlainString() ?: "0"

// Accepts "7", " 7 % " etc. and returns the fraction; unparsable input becomes "0".
private fun parseFromPercentage(value: String): String =
    value.trim().removeSuffix("%").trim().toDoubleOrNull()?.div(100.0)?.toString() ?: "0"
