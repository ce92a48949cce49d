/*
 * Holds the three composable lambdas that make up a help dialog about scheduling: a heading, a
 * scrollable body of four titled sections, and a confirm-button label. Each lambda is a val
 * created once with the object, so every reference reuses the same instance. The body keeps its
 * own remembered scroll state, and the three lambdas share no other state. The label lambda has a
 * RowScope receiver, so it can only be placed in a row-scoped slot.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.ui.theme.AppTextSizes

// Shared content of the scheduling help dialog: title, scrollable body and confirm button label.
internal object `ComposableSingletons$SchedulingHelpDialogKt` {
    /**
     * Bold weight at the md size sets the heading apart from the section titles below, which use
     * the button size with SemiBold.
     */
    internal val `lambda$_1393794894`: @Composable () -> Unit = {
        Text(text = "How scheduling works",
                color = cobaltPrimary,
                fontSize = AppTextSizes.md,
                fontWeight = FontWeight.Bold)
    }

    /**
     * The height cap of 450 dp plus verticalScroll means text beyond that height is reached by
     * scrolling instead of growing the column. Sections are spaced 16 dp apart (8.dp * 2).
     */
    internal val `lambda$1617261235`: @Composable () -> Unit = {
        val scroll = rememberScrollState()
        Column(modifier =
                Modifier.heightIn(max = 450.dp).verticalScroll(scroll),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp * 2)) {
            // Each section is a nested Column with 8 dp spacing, so gaps inside a section are half
            // the 16 dp gaps between sections.
            Column(horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = "Smart scheduling",
                        color = electricCyan,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.SemiBold)
                Text(text = "N78-Ops uses your preferences to find the best times for new jobs. When you pick a day, the app calculates slots based on:",
                        color = graphiteText,
                        fontSize = AppTextSizes.button)
                // This section passes each factor to HelpBullet as a separate call, while the
                // later sections build their bullets inside a single Text.
                HelpBullet("**Job duration**: The actual time you expect to spend working.")
                HelpBullet("**Travel time**: Added before you arrive and after you leave.")
                HelpBullet("**Interim buffer**: A mandatory 'breathing room' gap between two jobs to prevent stacking them too tightly.")
                HelpBullet("**Prep time**: Time before you start driving to get your gear ready. This is used for alarms, but does not block time on your calendar for other jobs.")
            }
            // A divider sits between each pair of sections, giving three dividers for four
            // sections, all in the card stroke colour at half alpha.
            HorizontalDivider(color = cardStroke.copy(alpha = 0.5f))
            Column(horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = "Smart alarms",
                        color = electricCyan,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.SemiBold)
                // The text only states the rule; nothing here computes an alarm. Worked from its
                // formula: a job at 9:00 with 30 min prep and 45 min travel gives 7:45 AM, which
                // is kept. A job at 8:00 gives 6:45 AM, which is earlier than 7:00 AM, so the text
                // says 7:00 PM the previous evening is suggested.
                Text(text = "The 'Arrival Reminder' (alarm) for a job is calculated using this formula:\n\n**Job Start \u2212 Prep Time \u2212 Travel Time**\n\nTo protect your sleep, N78-Ops applies a 'Night Before' rule: if your calculated alarm would be earlier than **7:00 AM**, the app will suggest setting the alarm for **7:00 PM the previous evening** instead.",
                        color = graphiteText,
                        fontSize = AppTextSizes.button)
            }
            HorizontalDivider(color = cardStroke.copy(alpha = 0.5f))
            Column(horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = "Repeating jobs",
                        color = electricCyan,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.SemiBold)
                Text(text = "When you book on **Schedule**, open **Repeat** on the visit. Quick presets include **Weekly**, **Every 2 weeks**, and **Monthly**, plus shortcuts like every other Monday. Tap **More repeat options...** for:\n\n\u2022 **Every N weeks on a weekday** (for example every 2 weeks on Monday).\n\u2022 **Monthly on the nth weekday** (for example the 2nd Tuesday of each month).\n\u2022 **Advanced RRULE** when you need a custom rule string.\n\nRepeats are stored in N78-Ops first; calendar handoff still opens your phone calendar so you can review before saving.",
                        color = graphiteText,
                        fontSize = AppTextSizes.button)
            }
            HorizontalDivider(color = cardStroke.copy(alpha = 0.5f))
            Column(horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = "Related settings",
                        color = electricCyan,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.SemiBold)
                Text(text = "You can fine-tune these values in **Settings \u2192 Scheduling**:\n\n\u2022 **Work week & hours**: Only times within these windows are suggested.\n\u2022 **Prep time**: Your morning or pre-trip routine.\n\u2022 **Buffer between jobs**: Minimum downtime between appointments.\n\u2022 **Arrival reminder**: Default lead time for your device notifications.",
                        color = graphiteText,
                        fontSize = AppTextSizes.button)
            }
        }
    }

    /**
     * No fontSize is given, so the label takes the size from the surrounding text style rather
     * than from AppTextSizes.
     */
    internal val `lambda$879805598`: @Composable RowScope.() -> Unit = {
        Text(text = "Got it",
                color = cobaltPrimary,
                fontWeight = FontWeight.Bold)
    }
}
