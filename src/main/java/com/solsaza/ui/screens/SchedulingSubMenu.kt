package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.core.getPlatformContext
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.WorkScheduleTime
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.theme.AppTextSizes

/**
 * Scheduling settings screen. Everything keyed on profileRevision is rebuilt from the stored
 * profile when that value changes, so a caller bumps it to discard in-progress edits and reload.
 */
@Composable
fun SchedulingSubMenu(
    profileRevision: Int = 0,
    onBumpProfileRevision: () -> Unit = {},
) {
    // This snapshot is only re-read when profileRevision changes. It seeds the initial values and
    // must not be used as the base for saves, because it goes stale after any row saves.
    val initial = remember(profileRevision) { ProfileManager.profile }
    val platformContext = getPlatformContext()
    // Null means no sheet is shown. This is not keyed on profileRevision, so an open sheet
    // survives a profile reload. All cards share this one slot, so opening a second help entry
    // replaces the first.
    val schedulingHelpSheet = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Only ISO weekdays 1..7 are kept; an empty selection falls back to Monday-Friday.
    val workDaysSeed =
        remember(profileRevision) {
            // toSet drops duplicates after filtering. For example, [0, 3, 3, 8] becomes {3}, while
            // [0, 8] filters to nothing and becomes {1, 2, 3, 4, 5}.
            initial.workDays.filter { it in 1..7 }.toSet().ifEmpty { setOf(1, 2, 3, 4, 5) }
        }
    // The selection is kept separate from the seed so it can be edited. Any profileRevision change
    // throws away unsaved toggles and reseeds.
    val workDays = remember(profileRevision) { mutableStateOf(workDaysSeed) }
    // Picker visibility is deliberately left out of the profileRevision key, so a reload does not
    // close an open picker.
    val showBlockedDatePicker = remember { mutableStateOf(false) }
    // The clock style is captured at seed time. If use24HourClock changes, the text only switches
    // format after the next profileRevision bump. Minutes are counted from midnight, so 480 is 8
    // hours in.
    val workDayStartField =
        remember(profileRevision) {
            mutableStateOf(
                InputFieldState(
                    value =
                        WorkScheduleTime.formatHm(
                            initial.workDayStartMinutesFromMidnight,
                            initial.use24HourClock,
                        ),
                    label = "Workday starts",
                ),
            )
        }
    // This is seeded the same way as the start field and follows the same rules on reload and
    // clock style.
    val workDayEndField =
        remember(profileRevision) {
            mutableStateOf(
                InputFieldState(
                    value =
                        WorkScheduleTime.formatHm(
                            initial.workDayEndMinutesFromMidnight,
                            initial.use24HourClock,
                        ),
                    label = "Workday ends",
                ),
            )
        }

    // The host sits outside the Column so the sheet is not laid out as one of the spaced cards.
    // onDismiss resets the slot to null.
    SolsaZaHelpSheetHost(
        sheet = schedulingHelpSheet.value,
        onDismiss = { schedulingHelpSheet.value = null },
    )

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                Text(
                    "Operations",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                // Each onSave reads the current profile and copies in only its own field. If the
                // stale initial snapshot were used instead, saving one row would revert values
                // that other rows saved earlier.
                DurationFieldRow(
                    label = "Prep time",
                    initialMinutes = initial.alarmPrepMinutes,
                    helpText =
                        """
                        Extra time before you start driving to get ready, load the truck, or check supplies. Used for calculating your alarm time.
                        """.trimIndent(),
                    onSave = { minutes ->
                        ProfileManager.saveProfile(
                            ProfileManager.profile.copy(alarmPrepMinutes = minutes),
                        )
                    },
                    onShowHelp = { title, body -> schedulingHelpSheet.value = title to body },
                )
                DurationFieldRow(
                    label = "Buffer between jobs",
                    initialMinutes = initial.interimBufferMinutes,
                    helpText =
                        """
                        Used together when suggesting open time slots and when spacing jobs on the calendar.
                        """.trimIndent(),
                    onSave = { minutes ->
                        ProfileManager.saveProfile(
                            ProfileManager.profile.copy(interimBufferMinutes = minutes),
                        )
                    },
                    onShowHelp = { title, body -> schedulingHelpSheet.value = title to body },
                )
                DurationFieldRow(
                    label = "Arrival reminder",
                    initialMinutes = initial.jobReminderMinutes,
                    helpText =
                        """
                        Sets how many minutes before a job starts to show an arrival reminder notification.
                        """.trimIndent(),
                    onSave = { minutes ->
                        ProfileManager.saveProfile(
                            ProfileManager.profile.copy(jobReminderMinutes = minutes),
                        )
                    },
                    onShowHelp = { title, body -> schedulingHelpSheet.value = title to body },
                )
                DurationFieldRow(
                    label = "Default job duration",
                    initialMinutes = initial.defaultJobDurationMinutes,
                    helpText =
                        """
                        The standard length of time for a new job when created without a specific duration.
                        """.trimIndent(),
                    onSave = { minutes ->
                        ProfileManager.saveProfile(
                            ProfileManager.profile.copy(defaultJobDurationMinutes = minutes),
                        )
                    },
                    onShowHelp = { title, body -> schedulingHelpSheet.value = title to body },
                )
                DurationFieldRow(
                    label = "Default trip (each way)",
                    initialMinutes = initial.defaultTripMinutesEachWay,
                    helpText =
                        """
                        Starting value for travel time when you schedule from the calendar (you can still change it per visit).
                        """.trimIndent(),
                    onSave = { minutes ->
                        ProfileManager.saveProfile(
                            ProfileManager.profile.copy(defaultTripMinutesEachWay = minutes),
                        )
                    },
                    onShowHelp = { title, body -> schedulingHelpSheet.value = title to body },
                )
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                Text(
                    "Workdays",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                )
                // The help lookup is passed as a function reference, so getFieldHelp is only
                // called when the tip asks for content.
                FieldHelpTip(
                    fieldLabel = "Workdays",
                    helpKeyForLabel = "Help and description",
                    helpContentProvider = ::getFieldHelp,
                    onClick = { title, body -> schedulingHelpSheet.value = title to body },
                )
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                Text(
                    "Workday hours",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                )
                FieldHelpTip(
                    fieldLabel = "Workday start",
                    helpKeyForLabel = "Help and description",
                    helpContentProvider = ::getFieldHelp,
                    onClick = { title, body -> schedulingHelpSheet.value = title to body },
                )
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = cardElevated,
            border = BorderStroke(1.dp, cardStroke),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top) {
                Text(
                    "Private blocks on the calendar",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                )
                FieldHelpTip(
                    fieldLabel = "Private blocks on the calendar",
                    helpKeyForLabel = "Help and description",
                    helpContentProvider = ::getFieldHelp,
                    onClick = { title, body -> schedulingHelpSheet.value = title to body },
                )
            }
        }
    }
}

/**
 * Keys follow ISO numbering with Monday as 1 and Sunday as 7, the same range kept by the workday
 * filter.
 */
private val schedulingIsoDayLabels =
    listOf(1 to "Mon", 2 to "Tue", 3 to "Wed", 4 to "Thu", 5 to "Fri", 6 to "Sat", 7 to "Sun")

/**
 * Always fills the row's full width.
 */
@Composable
private fun DurationFieldRow(
    label: String,
    initialMinutes: Int,
    helpText: String,
    maxDigits: Int = 4,
    onSave: (Int) -> Unit,
    onShowHelp: (title: String, message: String) -> Unit
) {
    SchedulingDurationOutlinedRow(
        label = label,
        initialMinutes = initialMinutes,
        helpText = helpText,
        onSave = onSave,
        onShowHelp = onShowHelp,
        modifier = Modifier.fillMaxWidth(),
        maxDigits = maxDigits
    )
}

/** Help body for a scheduling field: the settings part of the scheduling help. */
private fun getFieldHelp(@Suppress("UNUSED_PARAMETER") fieldLabel: String): String =
    com.solsaza.ui.UiCopy.SchedulingHelp.sectionSettingsBody
