/*
 * Builds a settings screen of three cards: default tax rates, discount percentages and a mileage
 * rate. Each card has editable text fields and a help icon. Tax and discount values live in a
 * string registry as fractions. formatToPercentage turns them into percent text for display, and
 * parseFromPercentage turns typed percent text back into a fraction before each save. The mileage
 * rate lives on the profile held by ProfileManager and is saved as typed, with no percent
 * conversion. Every keystroke saves at once, while field text is held in remembered state keyed on
 * profileRevision, so a new revision reseeds every field from storage.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
 * Settings sub-menu for the default tax rates, discount percentages and mileage rate.
 */
@Composable
fun FinancialFoundationsSubMenu(profileRevision: Int = 0) {
    // This reloads the stored settings whenever profileRevision changes. The remembered field
    // states below read it when they are first created and again on each new revision.
    val registry = remember(profileRevision) { SettingsRegistryActions.loadFoundations() }
    // Holds the title and body of the help sheet to show, or null when none is open. It is
    // remembered without a key, so an open sheet stays open when profileRevision changes. Each
    // section's help icon writes its own pair here.
    var regionalHelpSheet by remember { mutableStateOf<Pair<String, String>?>(null) }
    // One host serves all three sections, and dismissing it clears the shared state back to null.
    SolsaZaHelpSheetHost(
        sheet = regionalHelpSheet,
        onDismiss = { regionalHelpSheet = null },
    )
    // The three cards are stacked with 12dp gaps, and each card repeats the same shape, color and
    // border styling.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {

        // Tax card: both fields store fractions in the registry and show them as percentages.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Title row with a help icon. Tapping the icon replaces the shared sheet state
                // with this section's title and text.
                RegionalSectionTitleRow(
                    title = "Default tax rates",
                    helpIconDescription = "How default tax rates work",
                    onHelpClick = {
                        regionalHelpSheet = "Default tax rates" to "These are account defaults—each quote can use its own sales tax and federal reserve rates.\n\nOn quotes you only mark each line as taxable or not. The app applies the rates below. N78-Ops does not remit taxes or pay authorities for you. Quote tax lines use only the rates and rules you enter in the app. All tax calculations you rely on for your business, and all tax reporting and compliance with your authorities, are solely your responsibility.\n\nPlanning only: job-profit estimates and optional tax-year CSV. Not sales tax on customer invoices."
                    },
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Each rate field keeps its own text state, seeded from registry and keyed on
                // profileRevision. Between revisions, it shows what the user typed rather than
                // the stored value.
                var salesTaxField by remember(profileRevision) {
                    mutableStateOf(
                        InputFieldState(
                            formatToPercentage(registry["RT_SALES_TAX"]),
                            label = "Sales tax rate",
                        )
                    )
                }
                // Each edit updates the visible text first and then saves the converted fraction
                // under RT_SALES_TAX. Typing "8.25" saves "0.0825". Clearing the field, or typing
                // text that isn't a number, saves "0" while the field still shows what was typed.
                LegalComplianceOutlinedField(
                    outlineLabel = salesTaxField.label,
                    value = salesTaxField.value,
                    editable = true,
                    onValueChange = {
                        salesTaxField = salesTaxField.withValue(it)
                        SettingsRegistryActions.saveSetting("RT_SALES_TAX", parseFromPercentage(it))
                    },
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                    modifier = Modifier.fillMaxWidth(),
                    outputTransformation = PercentSuffixOutputTransformation,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Same pattern as the sales tax field, reading and writing RT_FED_SAVE. The key
                // used to seed the field must match the key used to save it, or the field would
                // show one setting and overwrite another.
                var fedSaveField by remember(profileRevision) {
                    mutableStateOf(
                        InputFieldState(
                            formatToPercentage(registry["RT_FED_SAVE"]),
                            label = "Federal tax reserve",
                        )
                    )
                }
                LegalComplianceOutlinedField(
                    outlineLabel = fedSaveField.label,
                    value = fedSaveField.value,
                    editable = true,
                    onValueChange = {
                        fedSaveField = fedSaveField.withValue(it)
                        SettingsRegistryActions.saveSetting("RT_FED_SAVE", parseFromPercentage(it))
                    },
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                    modifier = Modifier.fillMaxWidth(),
                    outputTransformation = PercentSuffixOutputTransformation,
                )
            }
        }

        // Discount card: three percent fields that follow the tax fields' convert-and-save
        // pattern, each with its own registry key.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                RegionalSectionTitleRow(
                    title = "Discounts",
                    helpIconDescription = "Help: Discounts",
                    onHelpClick = {
                        regionalHelpSheet = "Discounts" to "Default percentages for senior, military, and first-responder discounts when you enable them on a quote."
                    },
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Seeded from DS_SENIOR_RATE, so a stored "0.1" shows as "10", and typing "15"
                // saves "0.15".
                var seniorRateField by remember(profileRevision) { mutableStateOf(InputFieldState(formatToPercentage(registry["DS_SENIOR_RATE"]), label = "Senior discount")) }
                LegalComplianceOutlinedField(
                    outlineLabel = seniorRateField.label,
                    value = seniorRateField.value,
                    editable = true,
                    onValueChange = {
                        seniorRateField = seniorRateField.withValue(it)
                        SettingsRegistryActions.saveSetting("DS_SENIOR_RATE", parseFromPercentage(it))
                    },
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                    modifier = Modifier.fillMaxWidth(),
                    outputTransformation = PercentSuffixOutputTransformation,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Seeded from and saved to DS_MILITARY_RATE, with the same percent conversion in
                // both directions.
                var militaryRateField by remember(profileRevision) { mutableStateOf(InputFieldState(formatToPercentage(registry["DS_MILITARY_RATE"]), label = "Military discount")) }
                LegalComplianceOutlinedField(
                    outlineLabel = militaryRateField.label,
                    value = militaryRateField.value,
                    editable = true,
                    onValueChange = {
                        militaryRateField = militaryRateField.withValue(it)
                        SettingsRegistryActions.saveSetting("DS_MILITARY_RATE", parseFromPercentage(it))
                    },
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                    modifier = Modifier.fillMaxWidth(),
                    outputTransformation = PercentSuffixOutputTransformation,
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Seeded from and saved to DS_RESPONDER_RATE, with the same percent conversion in
                // both directions.
                var responderRateField by remember(profileRevision) { mutableStateOf(InputFieldState(formatToPercentage(registry["DS_RESPONDER_RATE"]), label = "First responder discount")) }
                LegalComplianceOutlinedField(
                    outlineLabel = responderRateField.label,
                    value = responderRateField.value,
                    editable = true,
                    onValueChange = {
                        responderRateField = responderRateField.withValue(it)
                        SettingsRegistryActions.saveSetting("DS_RESPONDER_RATE", parseFromPercentage(it))
                    },
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                    modifier = Modifier.fillMaxWidth(),
                    outputTransformation = PercentSuffixOutputTransformation,
                )
            }
        }

        // Mileage card: this value is a plain number on the profile, not a registry fraction, so
        // no percent conversion is applied.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                RegionalSectionTitleRow(
                    title = "Mileage rate",
                    helpIconDescription = "Help: Mileage rate",
                    onHelpClick = {
                        regionalHelpSheet = "Mileage rate" to "Standard reimbursement per mile (IRS or custom)"
                    },
                )
                Spacer(modifier = Modifier.height(12.dp))
                // This snapshot is read on every recomposition, but it only seeds the field when
                // the remembered state is created for a new profileRevision.
                val profile = ProfileManager.profile
                // Seeded with the Double's string form, so a stored 0.7 shows as "0.7".
                var mileageRateField by remember(profileRevision) {
                    mutableStateOf(
                        InputFieldState(
                            profile.mileageRate.toString(),
                            label = "Mileage rate",
                        )
                    )
                }
                // The typed text is saved as a number with no scaling. Text that doesn't parse,
                // including an empty field, saves 0.70 instead. The save copies the profile read
                // at the moment of the edit rather than the snapshot above, so only mileageRate
                // changes on the current profile. The output transformation inserts "$" at
                // position 0 of the displayed text only, so neither the field state nor the saved
                // value contains it.
                LegalComplianceOutlinedField(
                    outlineLabel = mileageRateField.label,
                    value = mileageRateField.value,
                    editable = true,
                    onValueChange = {
                        mileageRateField = mileageRateField.withValue(it)
                        val rate = it.toDoubleOrNull() ?: 0.70
                        ProfileManager.saveProfile(ProfileManager.profile.copy(mileageRate = rate))
                    },
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                    modifier = Modifier.fillMaxWidth(),
                    outputTransformation = OutputTransformation { replace(0, 0, "$") },
                )
            }
        }
    }
}

/** Registry stores 0.0825, UI shows 8.25 */
private fun formatToPercentage(value: String?): String {
    // This turns a stored fraction into percent text using decimal arithmetic and drops trailing
    // zeros so whole numbers read cleanly. For example, "0.5" shows as "50". A null or non-numeric
    // value shows "0".
    return value?.trim()?.toBigDecimalOrNull()?.movePointRight(2)?.setScale(6, java.math.RoundingMode.HALF_UP)?.stripTrailingZeros()?.toPlainString() ?: "0"
}

/** UI shows 8.25, registry stores 0.0825 */
private fun parseFromPercentage(value: String): String {
    // A trailing "%" is removed, with spaces trimmed on both sides of it, so " 8.25 % " parses as
    // 8.25. Only one suffix is removed, so "8.25%%" or a "%" anywhere else leaves text that won't
    // parse.
    val cleaned = value.trim().removeSuffix("%").trim()
    // Divides by 100 in double arithmetic and writes the result with Double.toString, so 8.25
    // becomes "0.0825". Any text that isn't a number, including empty text, becomes "0", and
    // negative values pass through unchanged.
    return cleaned.toDoubleOrNull()?.let { (it / 100.0).toString() } ?: "0"
}
