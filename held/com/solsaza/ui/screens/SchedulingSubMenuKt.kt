/*
 * Builds the settings section for calendar phrases from a BusinessProfile, with one editable row
 * per saved phrase and a draft field for adding another. Every edit or delete copies the profile's
 * phrase list, changes it, saves the whole profile through ProfileManager and then calls
 * onBumpProfileRevision. The section keeps no copy of the list, so a change shows on screen only
 * once a newer profile is passed in as initial. Help text goes into a shared sheet state that the
 * caller owns.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ProfileManager

// Section that edits the personal calendar phrases: a title row with help, one outlined field and
// delete button per saved phrase, and a field with an add button for a new phrase.
@Composable
private fun SchedulingPhraseSection(
    initial: BusinessProfile,
    onBumpProfileRevision: () -> Unit,
    schedulingHelpSheet: MutableState<Pair<String, String>?>
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The help button passes the title and its explanation as a pair into the shared
        // schedulingHelpSheet state through showSchedulingHelp.
        RegionalSectionTitleRow(
            title = "Personal calendar phrases",
            helpContentDescription = "Help: Calendar phrases",
            onHelpClick = { showSchedulingHelp(schedulingHelpSheet, "Personal calendar phrases" to "Comma-separated phrases. Events whose title contains any of these still appear on the day but do not reserve work time when suggesting slots. Events with only a date and no time are ignored automatically.") },
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Rows are keyed by position, so labels renumber after a removal: deleting Phrase 1 from
        // ["Doctor", "PTO"] saves ["PTO"], which then shows as Phrase 1.
        initial.calendarNonBlockingKeywords.forEachIndexed { index, kw ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Each keystroke saves straight away, against the list captured in initial rather
                // than any text typed earlier in the same pass.
                LegalComplianceOutlinedField(
                    label = "Phrase ${index + 1}",
                    value = kw,
                    enabled = true,
                    onValueChange = { newValue ->
                        val newList = initial.calendarNonBlockingKeywords.toMutableList()
                        // A cleared field removes the phrase
                        if (newValue.isBlank()) newList.removeAt(index) else newList[index] = newValue
                        ProfileManager.saveProfile(initial.copy(calendarNonBlockingKeywords = newList))
                        onBumpProfileRevision()
                    },
                    keyboardType = KeyboardType.Text,
                    modifier = Modifier.weight(1f),
                    placeholder = "e.g. Doctor, PTO",
                    singleLine = true,
                    imeAction = ImeAction.Default,
                )
                // Deleting gives the same result as clearing the field: the entry at this index is
                // removed and the profile is saved.
                IconButton(onClick = {
                    val newList = initial.calendarNonBlockingKeywords.toMutableList()
                    newList.removeAt(index)
                    ProfileManager.saveProfile(initial.copy(calendarNonBlockingKeywords = newList))
                    onBumpProfileRevision()
                }) {
                    Icon(Icons.Default.Delete, contentDescription = "Remove phrase")
                }
            }
        }
        // The draft is remembered without keys, so the typed text survives recompositions caused
        // by profile saves.
        val newPhraseState = remember { mutableStateOf("") }
        // The add action is remembered and rebuilt when initial or the callback changes. Otherwise
        // a new phrase would be added to a stale phrase list.
        val onAddPhrase: () -> Unit = remember(initial, onBumpProfileRevision) {
            { addNewPhrase(initial, onBumpProfileRevision, newPhraseState) }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Done on the keyboard runs the add action even when the draft is blank, while the
            // button below appears only once some text is typed.
            LegalComplianceOutlinedField(
                label = "New phrase",
                value = newPhraseText(newPhraseState),
                enabled = true,
                onValueChange = { setNewPhraseText(newPhraseState, it) },
                keyboardType = KeyboardType.Text,
                modifier = Modifier.weight(1f),
                placeholder = "e.g. Doctor, PTO",
                singleLine = true,
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(onDone = { onAddPhrase() }),
            )
            // The add button is hidden while the draft is empty or only whitespace.
            if (newPhraseText(newPhraseState).isNotBlank()) {
                IconButton(onClick = { onAddPhrase() }) {
                    Icon(Icons.Default.Add, contentDescription = "Add phrase")
                }
            }
        }
    }
}
