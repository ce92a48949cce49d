/*
 * Renders the privacy and masking part of the scheduling submenu, where the user edits privacy
 * keywords as one comma-separated field. Its help row writes a title and text pair into the shared
 * state, and each edit is parsed and saved straight to the stored profile.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// Privacy and masking section of the scheduling submenu: a help-linked title row,
// a spacer, and an outlined field for the comma-separated privacy keywords.
@Composable private fun PrivacyMaskingSection(initial: com.solsaza.logic.BusinessProfile, schedulingHelpSheetDelegate: MutableState<Pair<String, String>?>) {
Column(modifier = Modifier.padding(16.dp)) {
// The remembered lambda keeps one instance across recompositions, and it sends help requests by
// setting the shared pair.
val triggerHelp_privacy_ = remember {
{ schedulingHelpSheetDelegate.value = "Privacy & masking" to "Financial entries matching these words will be masked in summaries" }
}
RegionalSectionTitleRow(
    title = "Privacy & masking",
    helpContentDescription = "Help: Privacy & masking",
    onHelp = triggerHelp_privacy_
)
Spacer(Modifier.height(12.dp))
// The shown text always comes from initial, so it only changes when the caller passes a new
// profile.
LegalComplianceOutlinedField(
    label = "Privacy keywords",
    value = initial.privacyKeywords.joinToString(", "),
    enabled = true,
    onChange = remember {
        { value: String ->
            val keywords = value.split(",").map { word -> word.trim() }.filter { word -> word.isNotEmpty() }
            // It reads the stored profile again at save time. The keywords are trimmed and blanks
            // dropped, so " a, ,b " becomes ["a","b"].
            com.solsaza.logic.ProfileManager.saveProfile(com.solsaza.logic.ProfileManager.getProfile().copy(privacyKeywords = keywords))
        }
    },
    keyboardType = KeyboardType.Text,
    modifier = Modifier.fillMaxWidth(),
    placeholder = "keyword1, keyword2",
    singleLine = false,
    minLines = 2,
    maxLines = 4,
    imeAction = ImeAction.Default
)
}
}
