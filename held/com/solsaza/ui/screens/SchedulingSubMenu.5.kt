package com.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solsaza.core.PlatformContext
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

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
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        RegionalSectionTitleRow(
            "Work week",
            "Help: Work week",
            onHelp = {
                schedulingHelpSheet.value = "Work week" to
                    "Tap the days you work. The schedule calendar highlights those days and mutes the rest.\n\n" +
                    "Scheduling suggestions only use times inside this window. End time is exclusive. You can enter 8:00, 17:30, or 5:30 PM."
            },
        )
        Spacer(Modifier.height(12.dp))

        // Edits go through onWorkDayStartChanged with the profile, rather than being written
        // straight into the field state.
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
            schedulingIsoDayLabels.forEach { (iso, label) ->
                val on = iso in workDays.value
                // The current on value is passed in, so onWorkDayToggled decides whether to add or
                // remove iso. The chip reflects workDays.value, not the profile.
                FilterChip(
                    selected = on,
                    onClick = { onWorkDayToggled(on, platformContext, iso, workDays) },
                    label = { Text(label, fontSize = AppTextSizes.button) },
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        RegionalSectionTitleRow(
            "Days off / blocked dates",
            "Help: Days off / blocked dates",
            onHelp = {
                schedulingHelpSheet.value = "Days off / blocked dates" to
                    "Vacation, weddings, or any day you won’t book jobs. Slot suggestions skip these days. " +
                    "You can also use Schedule → Mark days off."
            },
        )
        Spacer(Modifier.height(10.dp))
        // Keyed on profileRevision, so the list is rebuilt only after a save bumps the revision.
        // It reads ProfileManager.profile rather than the profile parameter. Sorting the
        // yyyy-MM-dd strings puts four-digit-year dates in calendar order.
        val unavailableSorted = remember(profileRevision) {
            JobScheduleRules.normalizedUnavailableDates(ProfileManager.profile.scheduleUnavailableIsoDates)
                .toList()
                .sorted()
        }
        if (unavailableSorted.isEmpty()) {
            Text("No blocked dates yet.", color = textDim, fontSize = AppTextSizes.sm)
        } else {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip's click re-reads the stored profile at tap time instead of using the
                // remembered list, so the save starts from the latest stored dates. Removing a
                // date that is already gone saves an unchanged set.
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
        Button(
            onClick = { showBlockedDatePicker.value = true },
            colors = SolsaZaFilledPrimaryButtonColors(),
        ) {
            Icon(Icons.Default.Add, null)
            Spacer(Modifier.width(8.dp))
            Text("Add blocked date")
        }

        // Every exit path clears the flag: dismiss, Cancel, and OK, even when no day was picked.
        // That keeps the dialog from reopening on the next recomposition.
        if (showBlockedDatePicker.value) {
            // The state is remembered inside the if block, so it is dropped when the dialog
            // closes. Each opening starts with no selection.
            val pickerState = rememberDatePickerState()
            DatePickerDialog(
                onDismissRequest = { showBlockedDatePicker.value = false },
                confirmButton = {
                    Button(
                        onClick = {
                            pickerState.selectedDateMillis?.let { ms ->
                                // The picker reports the chosen day as midnight UTC.
                                val d = Instant.fromEpochMilliseconds(ms)
                                    .toLocalDateTime(TimeZone.UTC).date
                                // LocalDate.toString gives yyyy-MM-dd, the same form the chips
                                // show and the stored set holds. Adding a date that is already
                                // blocked leaves the set unchanged, so no duplicate chip appears.
                                val iso = d.toString()
                                // Read the profile again here so a save made while the dialog was
                                // open is not overwritten.
                                val p = ProfileManager.profile
                                val next = JobScheduleRules.normalizedUnavailableDates(p.scheduleUnavailableIsoDates)
                                    .toMutableSet()
                                next.add(iso)
                                ProfileManager.saveProfile(p.copy(scheduleUnavailableIsoDates = next))
                                // Without the bump, the remembered list above keeps showing the
                                // old chips even though the profile was saved.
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
