package com.solsaza.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.solsaza.core.PlatformContext
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.WorkScheduleTime
import com.solsaza.logic.withValue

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

private fun onWorkDayStartChanged(
    initial: BusinessProfile,
    workDayStartField: MutableState<InputFieldState>,
    text: String
) {
    workDayStartField.value = workDayStartField.value.withValue(text)
    // Unparsable text falls back to the value from when the screen opened, and that value is still
    // saved.
    val parsed = WorkScheduleTime.parseMinutesFromMidnight(text)
    // Start of the work day must lie within the day (00:00 .. 23:59).
    val minutes = (parsed ?: initial.workDayStartMinutesFromMidnight).coerceIn(0, 1439)
    // The profile is read fresh so other settings saved since the screen opened are kept.
    val p = ProfileManager.profile
    ProfileManager.saveProfile(p.copy(workDayStartMinutesFromMidnight = minutes))
    // Only parsed input is rewritten, so partial typing stays as entered. A parsed 1500 is saved
    // and shown as 1439.
    if (parsed != null) {
        workDayStartField.value = workDayStartField.value.withValue(
            WorkScheduleTime.formatHm(minutes, ProfileManager.profile.use24HourClock)
        )
    }
}

private fun onWorkDayEndChanged(
    initial: BusinessProfile,
    workDayEndField: MutableState<InputFieldState>,
    text: String
) {
    workDayEndField.value = workDayEndField.value.withValue(text)
    // Unparsable text saves the end time from when the screen opened.
    val parsed = WorkScheduleTime.parseMinutesFromMidnight(text)
    // End of the work day may reach midnight (1440) but not 00:00.
    val minutes = (parsed ?: initial.workDayEndMinutesFromMidnight).coerceIn(1, 1440)
    val p = ProfileManager.profile
    ProfileManager.saveProfile(p.copy(workDayEndMinutesFromMidnight = minutes))
    if (parsed != null) {
        workDayEndField.value = workDayEndField.value.withValue(
            WorkScheduleTime.formatHm(minutes, ProfileManager.profile.use24HourClock)
        )
    }
}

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
    // A day that is already selected is removed on tap, and an unselected one is added.
    val next = if (selected) workDays.value - iso else workDays.value + iso
    workDays.value = next
    ProfileManager.saveProfile(ProfileManager.profile.copy(workDays = next))
}
