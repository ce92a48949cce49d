/*
 * Renders a settings panel of regional preferences as stacked cards: week start, currency code,
 * cash-style rounding, default quote tax mode and short date style. The cards read from and write
 * back to the profile held by ProfileManager. Rendering uses a snapshot of the profile remembered
 * per profileRevision, and every control saves a copied profile through saveProfile and then calls
 * onBumpProfileRevision, so the caller can raise the revision and force a fresh snapshot. The two
 * tax-related cards appear only when the tax calculation feature is enabled in the current
 * entitlements. Each card's help icon fills one shared title-and-body pair that drives a single
 * help sheet.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.solsaza.core.EntitlementsHolder
import com.solsaza.core.P9Feature
import com.solsaza.logic.DateDisplayStyle
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.withValue
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke

/**
 * Both parameters have defaults, so the panel can be composed alone. With the no-op callback and a
 * fixed revision of 0, saves still reach ProfileManager, but the highlighted chips keep showing
 * the snapshot taken at first composition.
 */
@Composable
fun RegionalSubMenu(profileRevision: Int = 0, onBumpProfileRevision: () -> Unit = {}) {
    // The snapshot is re-read only when profileRevision changes, and the four values below come
    // from it, so chip highlights follow the revision rather than saveProfile directly.
    val profile = remember(profileRevision) { ProfileManager.profile }
    val weekStartsOnMonday = profile.calendarWeekStartsOnMonday
    val dateDisplayStyle = profile.dateDisplayStyle
    val cashRoundNickel = profile.cashRoundToNearestNickel
    val defaultQuoteTaxInclusive = profile.defaultQuotePricesIncludeSalesTax
    // Null means no help sheet is shown; a non-null pair is the sheet's title and body, and the
    // host's dismiss callback resets it to null.
    var regionalHelpSheet by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Keyed on the revision, so each bump rebuilds this field state from the stored currency code
    // and drops any partial value that withValue kept since the last save.
    var currencyCodeField by remember(profileRevision) {
        mutableStateOf(InputFieldState(value = profile.currencyCode, label = "Three-letter code"))
    }
    // Holds the raw text last typed. Once it is non-null, it is what the field displays instead of
    // the filtered field value, so the user sees lowercase letters or digits as typed while only
    // the filtered form is stored.
    var currencyTyped by rememberTypedText()
    // One host serves every help icon in the panel, up to five when the tax cards are shown, and
    // it displays whatever pair regionalHelpSheet currently holds.
    SolsaZaHelpSheetHost(sheet = regionalHelpSheet, onDismiss = { regionalHelpSheet = null })
    // Cards stack with 8 dp between them; the two tax cards drop out of this column entirely when
    // the feature is disabled.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke)
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                // Tapping help sets a title-body pair whose title repeats this section's title,
                // and this opens the shared sheet.
                RegionalSectionTitleRow(
                    title = "Calendar week starts on",
                    helpIconDescription = "Help: calendar week start",
                    onHelpClick = {
                        regionalHelpSheet = "Calendar week starts on" to
                            "First column in the schedule month grid."
                    }
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Chips in a row share the width equally through weight(1f). Sunday and Monday
                    // both test the same Boolean from the snapshot, so exactly one of them is
                    // highlighted.
                    SettingsThemeChip(
                        label = "Sunday",
                        isSelected = !weekStartsOnMonday,
                        modifier = Modifier.weight(1f)
                    ) {
                        // Copies ProfileManager.profile as it stands now, not the remembered
                        // snapshot, so fields saved elsewhere since the last revision are kept and
                        // only the week-start flag changes.
                        ProfileManager.saveProfile(
                            ProfileManager.profile.copy(calendarWeekStartsOnMonday = false)
                        )
                        // Called after the save, so the caller's new revision makes the snapshot
                        // re-read the profile that was just written.
                        onBumpProfileRevision()
                    }
                    SettingsThemeChip(
                        label = "Monday",
                        isSelected = weekStartsOnMonday,
                        modifier = Modifier.weight(1f)
                    ) {
                        ProfileManager.saveProfile(
                            ProfileManager.profile.copy(calendarWeekStartsOnMonday = true)
                        )
                        onBumpProfileRevision()
                    }
                }
            }
        }
        // Each card repeats the same Surface styling: full width, 12 dp rounded corners, the
        // elevated card color and a 1 dp stroke.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke)
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                RegionalSectionTitleRow(
                    title = "Currency",
                    helpIconDescription = "Help: currency",
                    onHelpClick = {
                        regionalHelpSheet = "Currency" to "Three-letter ISO code (default USD). Symbols follow your device " +
                                "locale; invalid codes fall back to USD."
                    }
                )
                // Input is uppercased, stripped to letters and cut to three characters. Typing
                // "eur1" puts "EUR" in the field state, "e" puts "E", and a pasted "usd dollars"
                // becomes "USD".
                Spacer(modifier = Modifier.height(8.dp))
                // The field is always editable; it is the only field in the card.
                LegalComplianceOutlinedField(
                    outlineLabel = currencyCodeField.label,
                    value = currencyTyped ?: currencyCodeField.value,
                    editable = true,
                    onValueChange = { raw ->
                        currencyTyped = raw
                        val up = raw.uppercase().filter { it.isLetter() }.take(3)
                        currencyCodeField = currencyCodeField.withValue(up)
                        // Save only a complete code; an empty field resets to USD.
                        if (up.length == 3 || up.isEmpty()) {
                            // With "EUR" the profile gets "EUR"; with "EU" neither the save nor
                            // the revision bump runs, so the stored code and the other cards stay
                            // as they were.
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(
                                    currencyCode = if (up.length == 3) up else "USD"
                                )
                            )
                            // The bump rebuilds currencyCodeField from the saved code, for example
                            // "USD" after the field is cleared, while the visible text still comes
                            // from currencyTyped.
                            onBumpProfileRevision()
                        }
                    },
                    keyboardType = KeyboardType.Text,
                    modifier = Modifier.fillMaxWidth(),
                    capitalization = KeyboardCapitalization.Characters,
                    singleLine = true,
                    maxLines = 1
                )
            }
        }
        // Checked on every composition of this panel. When the feature is off, both tax cards are
        // skipped, but the stored rounding and tax-inclusive flags keep whatever values they
        // already had.
        if (EntitlementsHolder.get().isFeatureEnabled(P9Feature.TAX_CALCULATION)) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, cardStroke)
            ) {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    RegionalSectionTitleRow(
                        title = "Cash-style amount display",
                        helpIconDescription = "Help: cash-style amount display",
                        onHelpClick = {
                            regionalHelpSheet = "Cash-style amount display" to
                                "How dollar amounts appear in the app, HTML documents, and exports. " +
                                "Quote math and card charges stay exact to the cent. Nearest $0.05 " +
                                "matches cash-style totals as pennies disappear from circulation."
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // "Exact cents" and "Nearest $0.05" both test cashRoundNickel, so exactly
                        // one is highlighted, and each writes only that one flag.
                        SettingsThemeChip(
                            label = "Exact cents",
                            isSelected = !cashRoundNickel,
                            modifier = Modifier.weight(1f)
                        ) {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(cashRoundToNearestNickel = false)
                            )
                            onBumpProfileRevision()
                        }
                        // The dollar sign is escaped so the label reads as a literal "$0.05"
                        // instead of starting a string template.
                        SettingsThemeChip(
                            label = "Nearest \$0.05",
                            isSelected = cashRoundNickel,
                            modifier = Modifier.weight(1f)
                        ) {
                            ProfileManager.saveProfile(
                                ProfileManager.profile.copy(cashRoundToNearestNickel = true)
                            )
                            onBumpProfileRevision()
                        }
                    }
                }
            }
            // Shown only under the same entitlement check as the rounding card above.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = cardElevated,
                border = BorderStroke(1.dp, cardStroke)
            ) {
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                    RegionalSectionTitleRow(
                        title = "New quote line prices",
                        helpIconDescription = "Help: new quote line prices",
                        onHelpClick = {
                            regionalHelpSheet = "New quote line prices" to
                                "Tax-inclusive: taxable unit prices include sales tax (VAT-style). " +
                                "Tax-exclusive: add tax at the end (default). Each saved quote remembers its mode."
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // "Tax added at end" clears defaultQuotePricesIncludeSalesTax and "Prices
                        // include tax" sets it; this card writes no other profile field.
                        SettingsThemeChip(
                            label = "Tax added at end",
                            isSelected = !defaultQuoteTaxInclusive,
                            modifier = Modifier.weight(1f)
                        ) {
                            ProfileManager.saveProfile(
                                ProfileManager.profile
                                    .copy(defaultQuotePricesIncludeSalesTax = false)
                            )
                            onBumpProfileRevision()
                        }
                        SettingsThemeChip(
                            label = "Prices include tax",
                            isSelected = defaultQuoteTaxInclusive,
                            modifier = Modifier.weight(1f)
                        ) {
                            ProfileManager.saveProfile(
                                ProfileManager.profile
                                    .copy(defaultQuotePricesIncludeSalesTax = true)
                            )
                            onBumpProfileRevision()
                        }
                    }
                }
            }
        }
        // This card is always shown, whatever the entitlements.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke)
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                RegionalSectionTitleRow(
                    title = "Short date format",
                    helpIconDescription = "Help: short date format",
                    onHelpClick = {
                        regionalHelpSheet = "Short date format" to "Quotes, expenses list, and similar screens."
                    }
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Four date chips sit in two rows of two, and each is highlighted only when
                    // the stored style equals its own DateDisplayStyle value.
                    SettingsThemeChip(
                        label = "System",
                        isSelected = dateDisplayStyle == DateDisplayStyle.FOLLOW_SYSTEM,
                        modifier = Modifier.weight(1f)
                    ) {
                        ProfileManager.saveProfile(
                            ProfileManager.profile
                                .copy(dateDisplayStyle = DateDisplayStyle.FOLLOW_SYSTEM)
                        )
                        onBumpProfileRevision()
                    }
                    SettingsThemeChip(
                        label = "MM/dd/yyyy",
                        isSelected = dateDisplayStyle == DateDisplayStyle.US_MM_DD_YYYY,
                        modifier = Modifier.weight(1f)
                    ) {
                        ProfileManager.saveProfile(
                            ProfileManager.profile
                                .copy(dateDisplayStyle = DateDisplayStyle.US_MM_DD_YYYY)
                        )
                        onBumpProfileRevision()
                    }
                }
                // A 4 dp gap separates the two date rows, tighter than the 8 dp spacing used
                // between chips and cards.
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Writes the ISO_YYYY_MM_DD style through the same save-then-bump order as
                    // every other chip.
                    SettingsThemeChip(
                        label = "yyyy-MM-dd",
                        isSelected = dateDisplayStyle == DateDisplayStyle.ISO_YYYY_MM_DD,
                        modifier = Modifier.weight(1f)
                    ) {
                        ProfileManager.saveProfile(
                            ProfileManager.profile
                                .copy(dateDisplayStyle = DateDisplayStyle.ISO_YYYY_MM_DD)
                        )
                        onBumpProfileRevision()
                    }
                    // Writes EU_DD_MM_YYYY; like the other date chips, it copies the current
                    // profile so that only dateDisplayStyle changes.
                    SettingsThemeChip(
                        label = "dd/MM/yyyy",
                        isSelected = dateDisplayStyle == DateDisplayStyle.EU_DD_MM_YYYY,
                        modifier = Modifier.weight(1f)
                    ) {
                        ProfileManager.saveProfile(
                            ProfileManager.profile
                                .copy(dateDisplayStyle = DateDisplayStyle.EU_DD_MM_YYYY)
                        )
                        onBumpProfileRevision()
                    }
                }
            }
        }
    }
}
