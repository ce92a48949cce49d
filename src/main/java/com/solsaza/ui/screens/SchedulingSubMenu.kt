/*
 * Builds the scheduling settings screen in Compose. It has duration rows, help cards, the
 * work-week editor and the blocked-date list, and all of them read and write the single
 * ProfileManager.profile. SchedulingSubMenu snapshots the profile, seeds its local state from it
 * keyed on profileRevision, and hands that state to SchedulingSubMenuContent. Each edit is saved
 * through ProfileManager.saveProfile by copying the profile current at save time and changing one
 * field. Blocked-date edits also call onBumpProfileRevision, and the date list and the seeded
 * state are rebuilt only when a new profileRevision arrives. Every help callback stores a
 * title-to-body pair in one shared slot that SolsaZaHelpSheetHost shows.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.solsaza.core.PlatformContext
import com.solsaza.core.getPlatformContext
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.WorkScheduleTime
import com.solsaza.logic.withValue
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Screen entry point. When profileRevision changes, every remember keyed on it is dropped and
 * rebuilt from the saved profile, so fields, chips and the blocked list are read afresh. Unkeyed
 * state, the help slot and the picker flag, survives that change.
 */
@Composable
fun SchedulingSubMenu(
    profileRevision: Int = 0,
    onBumpProfileRevision: () -> Unit = {},
) {
    // Snapshot used only to seed field text and initial durations. The saves below read
    // ProfileManager.profile again instead of this copy, so a value saved by one row is not
    // overwritten when another row copies stale data.
    val initial = remember(profileRevision) { ProfileManager.profile }
    val platformContext = getPlatformContext()
    // Shared help slot: a non-null title-to-body pair opens the sheet and null hides it. Every
    // help tap on this screen writes here.
    val schedulingHelpSheet = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Only ISO weekdays 1..7 are kept; an empty selection falls back to Monday-Friday.
    val workDaysSeed =
        remember(profileRevision) {
            // Example: stored [0, 3, 3, 9] gives {3}, while stored [8] filters to nothing and
            // becomes {1, 2, 3, 4, 5}.
            initial.workDays.filter { it in 1..7 }.toSet().ifEmpty { setOf(1, 2, 3, 4, 5) }
        }
    // Chip state starts from the seed and afterwards changes only through toggleWorkDay, which
    // also saves it.
    val workDays = remember(profileRevision) { mutableStateOf(workDaysSeed) }
    // Not keyed on profileRevision, so the date dialog's open flag is kept across a revision bump.
    val showBlockedDatePicker = remember { mutableStateOf(false) }
    // Start-field text is formatted from the stored minutes in the 12- or 24-hour style the
    // profile selects. Later edits replace it through onWorkDayStartChanged.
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
    // Built the same way as the start field, from the stored end minutes.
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

    // Cards are stacked with 16 dp between them.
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
                // Each duration row saves only its own field by copying the current profile. No
                // revision is bumped, so the snapshot above is not refreshed by these saves.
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
                // The help body comes from getFieldHelp, which ignores the label it is given. The
                // Workdays, Workday hours and private-blocks cards therefore all open the same
                // settings text.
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
            // Arguments are positional and must follow the parameter order of
            // SchedulingSubMenuContent. The start and end fields share a type, so swapping them
            // would still compile and wire each field to the other's handler.
            SchedulingSubMenuContent(
                workDayStartField, initial, workDayEndField, profileRevision, schedulingHelpSheet,
                workDays, platformContext, onBumpProfileRevision, showBlockedDatePicker,
            )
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
 * ISO 8601 weekday numbers (Monday 1 to Sunday 7) with short labels. List order sets the chip
 * order, and the numbers are the ones kept by the workDaysSeed filter and saved by toggleWorkDay.
 */
private val schedulingIsoDayLabels =
    listOf(1 to "Mon", 2 to "Tue", 3 to "Wed", 4 to "Thu", 5 to "Fri", 6 to "Sat", 7 to "Sun")

/**
 * Forwards to SchedulingDurationOutlinedRow at full width. maxDigits defaults to 4, and no caller
 * here overrides it.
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

// Body of the scheduling column: the work-week fields, the weekday chips, the blocked-date chips
// and the date picker dialog.
@Composable
private fun SchedulingSubMenuContent(
    workDayStartField: MutableState<InputFieldState>,
    profile: BusinessProfile,
    workDayEndField: MutableState<InputFieldState>,
    profileRevision: Int,
    schedulingHelpSheet: MutableState<Pair<String, String>?>,
    workDays: MutableState<Set<Int>>,
    platformContext: PlatformContext,
    onBumpProfileRevision: () -> Unit,
    showBlockedDatePicker: MutableState<Boolean>,
) {
    // The parameters are the caller's state holders, so writes here to field text, chips, picker
    // flag and help slot update SchedulingSubMenu's state directly. profile is the seeding
    // snapshot and is never used for saving.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The work-week help text is written straight into the shared slot rather than coming from
        // getFieldHelp.
        RegionalSectionTitleRow(
            "Work week",
            "Help: Work week",
            onHelpClick = {
                schedulingHelpSheet.value = "Work week" to
                    "Tap the days you work. The schedule calendar highlights those days and mutes the rest.\n\n" +
                    "Scheduling suggestions only use times inside this window. End time is exclusive. You can enter 8:00, 17:30, or 5:30 PM."
            },
        )
        Spacer(Modifier.height(12.dp))

        // Each keystroke goes to onWorkDayStartChanged, which both echoes the raw text and saves a
        // value immediately, so there is no separate confirm step.
        LegalComplianceOutlinedField(
            workDayStartField.value.label,
            workDayStartField.value.value,
            true,
            { onWorkDayStartChanged(profile, workDayStartField, it) },
            KeyboardType.Text,
            Modifier.fillMaxWidth(),
            placeholder = "9:00",
            singleLine = true,
            imeAction = ImeAction.Done,
        )

        Spacer(Modifier.height(8.dp))

        // The end field takes the same path through onWorkDayEndChanged, which uses its own clamp
        // range.
        LegalComplianceOutlinedField(
            workDayEndField.value.label,
            workDayEndField.value.value,
            true,
            { onWorkDayEndChanged(profile, workDayEndField, it) },
            KeyboardType.Text,
            Modifier.fillMaxWidth(),
            placeholder = "9:00",
            singleLine = true,
            imeAction = ImeAction.Done,
        )

        Spacer(Modifier.height(16.dp))

        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // For each day, membership in workDays sets the chip's selected look. That same value
            // tells toggleWorkDay whether the tap removes or adds the day.
            schedulingIsoDayLabels.forEach { (iso, label) ->
                val on = iso in workDays.value
                FilterChip(
                    selected = on,
                    onClick = { toggleWorkDay(on, platformContext, iso, workDays) },
                    label = { Text(label, fontSize = AppTextSizes.button) },
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        RegionalSectionTitleRow(
            "Days off / blocked dates",
            "Help: Days off / blocked dates",
            onHelpClick = {
                schedulingHelpSheet.value = "Days off / blocked dates" to
                    "Vacation, weddings, or any day you won’t book jobs. Slot suggestions skip these days. " +
                    "You can also use Schedule → Mark days off."
            },
        )
        Spacer(Modifier.height(10.dp))
        // Remembered on profileRevision, so additions and removals appear only once the caller
        // passes a new revision. Dates in the yyyy-MM-dd form added below sort lexically into
        // calendar order for four-digit years.
        val unavailableSorted = remember(profileRevision) {
            JobScheduleRules.normalizedUnavailableDates(ProfileManager.profile.scheduleUnavailableIsoDates)
                .toList()
                .sorted()
        }
        // An empty list shows a hint instead of an empty chip row.
        if (unavailableSorted.isEmpty()) {
            Text("No blocked dates yet.", color = textDim, fontSize = AppTextSizes.sm)
        } else {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip's click re-reads the saved profile rather than this sorted snapshot,
                // removes that one date and saves. Removing a date that is already gone leaves the
                // set unchanged, and the bump afterwards lets the list be rebuilt.
                unavailableSorted.forEach { iso ->
                    InputChip(
                        selected = false,
                        onClick = {
                            val p = ProfileManager.profile
                            val next = JobScheduleRules.normalizedUnavailableDates(p.scheduleUnavailableIsoDates).toMutableSet()
                            next.remove(iso)
                            ProfileManager.saveProfile(p.copy(scheduleUnavailableIsoDates = next))
                            onBumpProfileRevision()
                        },
                        label = { Text(iso, fontSize = AppTextSizes.button) },
                        trailingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Only opens the dialog; nothing is saved until the dialog's OK button is pressed.
        Button(
            onClick = { showBlockedDatePicker.value = true },
            colors = SolsaZaFilledPrimaryButtonColors(),
        ) {
            Icon(Icons.Default.Add, null)
            Spacer(Modifier.width(8.dp))
            Text("Add blocked date")
        }

        if (showBlockedDatePicker.value) {
            // The picker state is created inside this branch, so it leaves composition when the
            // dialog closes. Each opening therefore starts with no date selected.
            val pickerState = rememberDatePickerState()
            // If no date is chosen, the let block is skipped, and OK just closes the dialog
            // without saving.
            DatePickerDialog(
                onDismissRequest = { showBlockedDatePicker.value = false },
                confirmButton = {
                    Button(
                        onClick = {
                            pickerState.selectedDateMillis?.let { ms ->
                                // The picker reports the chosen day as midnight UTC.
                                val d = Instant.fromEpochMilliseconds(ms)
                                    .toLocalDateTime(TimeZone.UTC).date
                                // kotlinx.datetime renders a LocalDate as yyyy-MM-dd, the same
                                // text the chips display and remove.
                                val iso = d.toString()
                                val p = ProfileManager.profile
                                val next = JobScheduleRules.normalizedUnavailableDates(p.scheduleUnavailableIsoDates)
                                    .toMutableSet()
                                // Adding a date that is already blocked changes nothing because
                                // next is a set, yet the profile is still saved and the revision
                                // bumped.
                                next.add(iso)
                                ProfileManager.saveProfile(p.copy(scheduleUnavailableIsoDates = next))
                                onBumpProfileRevision()
                            }
                            showBlockedDatePicker.value = false
                        },
                        colors = SolsaZaFilledPrimaryButtonColors(),
                    ) { Text("OK") }
                },
                dismissButton = {
                    Button(onClick = { showBlockedDatePicker.value = false }, colors = SolsaZaFilledPrimaryButtonColors()) {
                        Text("Cancel")
                    }
                },
            ) {
                DatePicker(state = pickerState)
            }
        }
    }
}

/**
 * Runs on every keystroke in the start field. It writes the raw text first so the field always
 * echoes input, then saves a clamped start time. For example, a parse result of 1500 is stored as
 * 1439.
 */
private fun onWorkDayStartChanged(
    initial: BusinessProfile,
    workDayStartField: MutableState<InputFieldState>,
    text: String
) {
    workDayStartField.value = workDayStartField.value.withValue(text)
    // Unparsable text falls back to the currently stored value, and that value is saved again.
    val parsed = WorkScheduleTime.parseMinutesFromMidnight(text)
    // Start of the work day must lie within the day (00:00 .. 23:59).
    val minutes = (parsed ?: ProfileManager.profile.workDayStartMinutesFromMidnight).coerceIn(0, 1439)
    val p = ProfileManager.profile
    ProfileManager.saveProfile(p.copy(workDayStartMinutesFromMidnight = minutes))
    // Only a successful parse rewrites the field to the formatted form of the saved minutes. An
    // unparsable entry stays exactly as typed, while a parsable one is normalised at once, so a
    // clamped 1500 would show as the formatted 1439.
    if (parsed != null) {
        workDayStartField.value = workDayStartField.value.withValue(
            WorkScheduleTime.formatHm(minutes, ProfileManager.profile.use24HourClock)
        )
    }
}

/**
 * End-time counterpart of onWorkDayStartChanged with a different clamp: a parse result of 0 saves
 * 1, and a parse result of 1500 saves 1440.
 */
private fun onWorkDayEndChanged(
    initial: BusinessProfile,
    workDayEndField: MutableState<InputFieldState>,
    text: String
) {
    workDayEndField.value = workDayEndField.value.withValue(text)
    // Unparsable text saves the currently stored end time again.
    val parsed = WorkScheduleTime.parseMinutesFromMidnight(text)
    // End of the work day may reach midnight (1440) but not 00:00.
    val minutes = (parsed ?: ProfileManager.profile.workDayEndMinutesFromMidnight).coerceIn(1, 1440)
    val p = ProfileManager.profile
    ProfileManager.saveProfile(p.copy(workDayEndMinutesFromMidnight = minutes))
    // As with the start time, the field is reformatted only after a successful parse, using the
    // clock style read from the just-saved profile.
    if (parsed != null) {
        workDayEndField.value = workDayEndField.value.withValue(
            WorkScheduleTime.formatHm(minutes, ProfileManager.profile.use24HourClock)
        )
    }
}

/**
 * selected is the chip's state when tapped: true removes iso and false adds it. Example: with {3}
 * and Wed tapped, the guard shows a toast and nothing is saved; with {1, 2, 3, 4, 5} and Sat
 * tapped, the set becomes {1, 2, 3, 4, 5, 6}.
 */
private fun toggleWorkDay(
    selected: Boolean,
    platformContext: PlatformContext,
    iso: Int,
    workDays: MutableState<Set<Int>>
) {
    // Keeps at least one work day selected.
    if (selected && workDays.value.size <= 1) {
        platformContext.showToast("Select at least one work day")
        return
    }
    // Set arithmetic makes a repeated add, or a remove of an absent day, a no-op.
    val next = if (selected) workDays.value - iso else workDays.value + iso
    workDays.value = next
    // Saved at once without bumping the revision, so the local workDays state alone drives the
    // chips.
    ProfileManager.saveProfile(ProfileManager.profile.copy(workDays = next))
}
