/*
 * Shows the settings for how quickly quotes gain urgency. It has a titled section with a help
 * action, a short explanation, and three duration rows. Each row shows a day-based profile setting
 * in minutes and saves it back through ProfileManager. Help requests set a shared MutableState,
 * which the caller watches to show a sheet. A separate helper adds a trimmed phrase to the
 * profile's non-blocking calendar keywords, clears the input, and signals a revision bump so
 * observers re-read the profile.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ProfileManager
import com.solsaza.ui.theme.AppTextSizes
import com.solsaza.ui.textDim

/**
 * These small accessors keep every read and write of the phrase input state in one place.
 */
private fun readNewPhrase(newPhrase: MutableState<String>) = newPhrase.value

private fun setNewPhrase(
    newPhrase: MutableState<String>,
    value: String
) {
    newPhrase.value = value
}

private fun addNonBlockingPhrase(
    profile: BusinessProfile,
    onBumpProfileRevision: () -> Unit,
    newPhrase: MutableState<String>
) {
    // Because the input is trimmed, input made only of spaces counts as empty. In that case
    // nothing is saved, the input is not cleared and no revision is bumped.
    val cleaned = readNewPhrase(newPhrase).trim()
    if (cleaned.isNotEmpty()) {
        // The keywords are copied into a new mutable list, so the profile's own list stays
        // untouched. Duplicates are not checked, so the same phrase can be added twice.
        val updatedPhrases = profile.calendarNonBlockingKeywords.toMutableList()
        updatedPhrases.add(cleaned)
        // The input is cleared and the revision bumped only after the updated profile copy is
        // saved, so a bump always follows a stored change.
        ProfileManager.saveProfile(profile.copy(calendarNonBlockingKeywords = updatedPhrases))
        setNewPhrase(newPhrase, "")
        onBumpProfileRevision()
    }
}

@Composable
private fun SchedulingSubMenuContent(
    profile: BusinessProfile,
    helpSheet: MutableState<Pair<String, String>?>
) {
    // Each help request stores a (title, body) pair in the shared state. A non-null value is what
    // asks the caller to display help.
    val showHelp: (String, String) -> Unit = { t, b -> helpSheet.value = t to b }

    // Content stacks from the top and aligns to the start, inside 16 dp of padding.
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The help button on the title row fills the help sheet with the strategy summary below
        // it.
        RegionalSectionTitleRow(
            "Quotes & automation",
            "Help: Quotes & automation",
            onHelp = {
                showHelp(
"Quotes & automation",
"N78-Ops uses **one declared priority strategy** on every open-quote list: each quote gets a " +
"**score**, lists sort **highest first**, and **status always beats urgency**—so a high-dollar " +
"**Paid** row never floats above a **Sent** quote or a job **scheduled for today**.\n\n" +
"**Your three tuning knobs (urgency only):**\n" +
"• **Auto-follow-up** — days after **Sent** before follow-up urgency rises on **Today**, " +
"**Quotes**, and **Clients**.\n" +
"• **Draft quote reminder** — days in **Draft** before stale-draft urgency rises.\n" +
"• **Quote validity** — when estimates expire (**Expired** status) so dead quotes stop " +
"competing with live pipeline work.\n\n" +
"Shorter follow-up catches sent quotes before customers go cold; shorter draft reminders " +
"surface unfinished estimates sooner. Read **Help → Quote priority strategy** for the " +
"complete status order and within-status rules.")
            },
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Tune how fast Sent and Draft quotes gain urgency inside the declared strategy. " +
                "Full status order and rules: Help → Quote priority strategy.",
            color = textDim,
            fontSize = AppTextSizes.sm
        )
        Spacer(Modifier.height(12.dp))
        // Save callbacks read the current stored profile rather than the one captured here
        DurationFieldRow(
            "Quote validity",
            profile.quoteValidityDays * 1440, // Convert days to minutes
            "Printed quotes show how long the price is good for; after expiry, **Expired** status sits " +
                "in the declared priority order below active pipeline work",
            onSave = { minutes ->
                ProfileManager.saveProfile(ProfileManager.getProfile().copy(quoteValidityDays = minutes / 1440))
            },
            onShowHelp = showHelp
        )
        // Days are multiplied by 1440 for display and divided by 1440 on save. For example, 3
        // follow-up days show as 4320 minutes, and saving 4320 stores 3 again. This row sets
        // maxDigits to 3, while the quote validity row leaves it unset.
        DurationFieldRow(
            "Auto-follow-up",
            profile.followUpDays * 1440, // Convert days to minutes
            "Days after **Sent** before follow-up urgency rises (part of the declared " +
                "priority strategy on Today and Quotes). Shorter values surface stale " +
                "sent quotes sooner.",
            maxDigits = 3,
            onSave = { minutes ->
                ProfileManager.saveProfile(ProfileManager.getProfile().copy(followUpDays = minutes / 1440))
            },
            onShowHelp = showHelp
        )
        // Saving this row changes only draftReminderDays on the stored profile. Every other field
        // keeps its last saved value.
        DurationFieldRow(
            "Draft quote reminder",
            profile.draftReminderDays * 1440, // Convert days to minutes
            "Days in **Draft** before stale-draft urgency rises in the declared " +
                "priority strategy — finish or delete before unfinished estimates " +
                "fall off your radar",
            maxDigits = 3,
            onSave = { minutes ->
                ProfileManager.saveProfile(ProfileManager.getProfile().copy(draftReminderDays = minutes / 1440))
            },
            onShowHelp = showHelp
        )
    }
}
