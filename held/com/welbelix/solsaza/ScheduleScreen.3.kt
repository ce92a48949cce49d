/*
 * Builds the month schedule screen, opened either for browsing or in booking mode for one client
 * quote. Its calendar registry is first seeded with a default schedule for the current year.
 * Device calendar events are then read on the IO dispatcher, filtered against events hidden on
 * this device, and merged in, with removed listings applied after each seed. Integer revision
 * counters link the parts: permission grants, hides and clears bump them, and the keyed remembers
 * and effects recompute from them. In booking mode, a one-shot effect waits for the first device
 * load and then picks the month and day to open. The state holders go to ScheduleScreenBody, and
 * the handoff dialog and two back handlers sit on top.
 */
package com.welbelix.solsaza

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.welbelix.solsaza.calendar.DeviceCalendarLocalDate
import com.solsaza.logic.Appointment
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.JobScheduleRules
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleOverlayPersistence
import com.solsaza.logic.ScheduleSuggestionEngine
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.toKotlinLocalDate

/**
 * Screen entry. With a client and a focusQuoteId it runs in booking mode, and dataRevision acts as
 * an external refresh key for profile-derived values. It can be in browse-only mode with neither a
 * client nor a quote, or when the focused quote already occurs today.
 */
@Composable
fun ScheduleScreen(
    client: BusinessClient? = null,
    focusQuoteId: String? = null,
    focusEntryId: Long = 0L,
    dataRevision: Int = 0,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    /** Called after a job is saved on a scheduled day. */
    onScheduled: () -> Unit = {},
    /** Leaves booking mode when the screen was opened from a quote. */
    onExitBookingMode: () -> Unit = {},
    /** Navigates to the dashboard schedule. */
    onNavigateToDashboardSchedule: () -> Unit = {},
) {
    val context = LocalContext.current
    // Read on every composition and used as a remember key, so the today check follows the clock
    // on recomposition.
    val today = LocalDate.now()
    // Bumped after the device load, a permission grant and each clear; handed to the body and also
    // a key of the auto-open effect.
    val scheduleRegistryRevision = remember { mutableIntStateOf(0) }
    // A key of the device load effect, so granting read access reloads device events.
    val calendarPermissionGrantRevision = remember { mutableIntStateOf(0) }
    val calendarPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // A denial changes no counter, so the first load's result stays as it is.
                scheduleRegistryRevision.intValue++
                calendarPermissionGrantRevision.intValue++
            }
        }
    // Ask once for calendar read access; a grant triggers a registry refresh.
    LaunchedEffect(Unit) {
        // Runs only on first composition because the key is Unit; a later grant made in system
        // settings is not picked up here.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            calendarPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
        }
    }

    val clientId = client?.id
    // On leaving or when the client or quote changes, the client's session draft is dropped, but
    // only when the effect started with both a client and a quote. The dispose block uses the
    // values captured when the effect started.
    DisposableEffect(clientId, focusQuoteId) {
        onDispose {
            if (client != null && focusQuoteId != null) {
                ClientManager.sessionDrafts.remove(client.id)
            }
        }
    }
    // Reuses the shared registry manager when ClientManager has one, otherwise a file-backed one
    // on the application context. It is built once per screen.
    val scheduleOverlayRegistry = remember {
        ClientManager.registryManager ?: RegistryManager(FileRegistry(context.applicationContext))
    }
    // The removed overlay is applied right after seeding, so deleted listings stay out even before
    // the device load finishes.
    val calendarRegistry = remember {
        CalendarRegistry().also { reg ->
            reg.parseEvents(indDefaultScheduleSeed(LocalDate.now().year))
            ScheduleOverlayPersistence.applyRemovedToRegistry(reg, scheduleOverlayRegistry)
        }
    }
    val workDays = ProfileManager.profile.workDays
    // Recomputed only when dataRevision or the profile's workDays value changes.
    val workDaysSet = remember(dataRevision, workDays) { ScheduleSuggestionEngine.normalizeWorkDays(workDays) }
    val unavailableDatesRevision = remember { mutableIntStateOf(0) }
    // Re-read from the profile when the body bumps unavailableDatesRevision or dataRevision
    // changes.
    val unavailableIsoForSchedule =
        remember(unavailableDatesRevision.intValue, dataRevision) {
            com.solsaza.logic.JobScheduleRules.normalizedUnavailableDates(
                ProfileManager.profile.scheduleUnavailableIsoDates,
            )
        }
    // The MutableState object is kept next to its delegate so the body can read and write the same
    // state.
    val markDaysOffModeState = remember { mutableStateOf(false) }
    var markDaysOffMode by markDaysOffModeState
    val scheduleMonthCalendarFilterManaged = remember { mutableStateOf(false) }
    val showScheduleMonthCalendarFilterHelp = remember { mutableStateOf(false) }

    val selectedDateState = remember { mutableStateOf<LocalDate?>(null) }
    var selectedDate by selectedDateState
    /** Focused day of the month grid; cleared whenever the view is moved to another month. */
    val scheduleMonthGridFocusDateState = remember { mutableStateOf<LocalDate?>(null) }
    var scheduleMonthGridFocusDate by scheduleMonthGridFocusDateState
    val scheduleMovePickState = remember { mutableStateOf<ScheduleMovePick?>(null) }
    val scheduleMovePick by scheduleMovePickState
    val scheduleMoveSessionState = remember { mutableStateOf<ScheduleMoveSession?>(null) }
    val scheduleMoveSession by scheduleMoveSessionState
    // Index of the chosen slot within a move session; cleared together with the pick and session
    // by clearScheduleMoveState.
    val scheduleMoveSlotIndex = remember { mutableIntStateOf(0) }
    /** Bumped when a device calendar event is hidden on this device, so the hidden set and the reload pick it up. */
    val hiddenDeviceCalendarEventRevision = remember { mutableIntStateOf(0) }
    val pick = scheduleMovePick
    val session = scheduleMoveSession
    // Whenever a move pick or session becomes non-null, days-off marking is switched off, so the
    // two modes do not run at once from that point.
    LaunchedEffect(pick, session) {
        if (pick != null || session != null) {
            markDaysOffMode = false
        }
    }
    val pendingPastScheduleCommit = remember { mutableStateOf<PendingPastScheduleCommit?>(null) }
    val pendingUnscheduleFromMovePick = remember { mutableStateOf<PendingUnscheduleFromMovePick?>(null) }
    // Keyed by client and focus, so a new focus starts from no selection.
    val selectedScheduleQuoteIdState = remember(clientId, focusQuoteId) { mutableStateOf<String?>(null) }
    var selectedScheduleQuoteId by selectedScheduleQuoteIdState
    // One "id:approved:date:rule" entry per quote, joined by "|". A change to any quote's
    // approval, date or rule changes the string and reruns the selection effect.
    val scheduleQuotesEligibilityKey =
        client?.quotes?.joinToString("|") { q ->
            "${q.quoteId}:${q.isApproved}:${q.scheduledDate.orEmpty()}:${q.scheduleRecurrenceRule.orEmpty()}"
        }.orEmpty()
    // Only approved quotes with a non-blank scheduled date are eligible. The selection order is:
    // the focused quote if eligible, then the current selection if still eligible, then the first
    // eligible quote, then null.
    LaunchedEffect(clientId, focusQuoteId, scheduleQuotesEligibilityKey) {
        if (client == null) {
            selectedScheduleQuoteId = null
            return@LaunchedEffect
        }
        val eligible =
            client.quotes.filter {
                it.isApproved && !it.scheduledDate.isNullOrBlank()
            }
        if (focusQuoteId != null && eligible.any { it.quoteId == focusQuoteId }) {
            selectedScheduleQuoteId = focusQuoteId
            return@LaunchedEffect
        }
        val cur = selectedScheduleQuoteId
        if (cur != null && eligible.any { it.quoteId == cur }) {
            selectedScheduleQuoteId = cur
            return@LaunchedEffect
        }
        selectedScheduleQuoteId =
            when {
                eligible.size == 1 -> eligible.first().quoteId
                else -> eligible.firstOrNull()?.quoteId
            }
    }
    // Null when there is no focus or the id is not among the client's quotes.
    val focusQuote =
        remember(clientId, focusQuoteId, scheduleQuotesEligibilityKey) {
            focusQuoteId?.let { qid -> client?.quotes?.firstOrNull { it.quoteId == qid } }
        }
    /** True when the focused quote already has an occurrence today. */
    val focusQuoteScheduledForToday =
        remember(focusQuote, today, dataRevision) {
            // With no quote or no saved date, the quote counts as not scheduled today.
            val q = focusQuote ?: return@remember false
            val d0 = q.scheduledDate ?: return@remember false
            // Falls back to the plain ISO text of today when normalization returns null.
            val todayKey = com.solsaza.logic.JobScheduleRules.normalizeScheduleDateKey(today.toString()) ?: today.toString()
            // Checks whether a series starting at d0 under the quote's rule has an occurrence on
            // today's key.
            com.solsaza.logic.ScheduleRecurrence.isOccurrenceOnDate(d0, q.scheduleRecurrenceRule, todayKey)
        }
    /** Browse only when there is no client, or when the focused quote is already on today. */
    val scheduleBrowseOnly =
        client == null || focusQuoteScheduledForToday

    /** First day of the visible month. */
    val viewDateState = remember { mutableStateOf(LocalDate.now().withDayOfMonth(1)) }
    var viewDate by viewDateState
    // Device events after the hidden filter applied at load time.
    var deviceCalendarBusy by remember { mutableStateOf<List<IndAppointment>>(emptyList()) }
    // Set after the first load and never reset, so the auto-open effect waits for at least one
    // load.
    var deviceCalendarLoadDone by remember { mutableStateOf(false) }

    val ctxForCalendarLoad = context
    // Reruns on an external refresh, a new hide or a permission grant.
    LaunchedEffect(dataRevision, hiddenDeviceCalendarEventRevision.intValue, calendarPermissionGrantRevision.intValue) {
        // The device read runs off the main thread; the merge below runs back on the effect's
        // dispatcher.
        val fromDevice = withContext(Dispatchers.IO) {
            loadDeviceAppointments(ctxForCalendarLoad)
        }
        val hidden = com.solsaza.logic.DeviceCalendarHiddenEventsPersistence.loadHiddenEventIds(scheduleOverlayRegistry)
        // Ids are trimmed before matching, the same way hideDeviceEventId stores them below.
        val listForMerge = fromDevice.filter { !hidden.contains(it.systemId.trim()) }
        deviceCalendarBusy = listForMerge
        // Seeds the registry again with the current year's default schedule before the device
        // entries are added.
        calendarRegistry.parseEvents(
            indDefaultScheduleSeed(java.time.LocalDate.now().year),
        )
        listForMerge.forEach { appt ->
            val zone = java.time.ZoneId.systemDefault()
            // The date key comes from DeviceCalendarLocalDate in the system zone. All-day events
            // are placed at the start of that day, and timed events at their start instant in the
            // zone.
            val mapDate = DeviceCalendarLocalDate.forAppointment(appt, zone)
            val dateKey = mapDate.toString()
            val dt = if (appt.allDay) {
                mapDate.atStartOfDay(zone).toLocalDateTime()
            } else {
                java.time.Instant.ofEpochMilli(appt.startTime).atZone(zone).toLocalDateTime()
            }
            calendarRegistry.addAppointment(
                dateKey,
                Appointment(appt.systemId, appt.title, dt.toString(), appt.isInternal),
            )
        }
        // The overlay is applied again after the merge, as in the initial seed, so recorded
        // removals apply to the merged entries too.
        com.solsaza.logic.ScheduleOverlayPersistence.applyRemovedToRegistry(calendarRegistry, scheduleOverlayRegistry)
        deviceCalendarLoadDone = true
        // Tells the body and the auto-open effect that the registry contents changed.
        scheduleRegistryRevision.intValue++
    }

    // Reloaded on a hide, on an external refresh, or if the overlay registry instance changes.
    val hiddenDeviceCalendarEventIds =
        remember(hiddenDeviceCalendarEventRevision.intValue, scheduleOverlayRegistry, dataRevision) {
            com.solsaza.logic.DeviceCalendarHiddenEventsPersistence.loadHiddenEventIds(scheduleOverlayRegistry)
        }
    /** Busy slots only from device events not hidden on this device. */
    val deviceCalendarBusyForScheduling =
        remember(deviceCalendarBusy, hiddenDeviceCalendarEventIds) {
            deviceCalendarBusy.filter { !hiddenDeviceCalendarEventIds.contains(it.systemId.trim()) }
        }

    /** Reset when the client, quote or entry changes, so the auto-open runs once per focus. */
    var didAutoOpenFromQuote by remember(clientId, focusQuoteId, focusEntryId) { mutableStateOf(false) }

    // Many keys retrigger this effect, but the guards below let it act once per focus, after
    // device data is loaded.
    LaunchedEffect(
        focusQuoteId,
        clientId,
        focusEntryId,
        focusQuoteScheduledForToday,
        workDaysSet,
        dataRevision,
        deviceCalendarLoadDone,
        deviceCalendarBusyForScheduling,
        hiddenDeviceCalendarEventRevision.intValue,
        scheduleRegistryRevision.intValue,
    ) {
        // Only booking mode auto-opens a day.
        if (focusQuoteId == null || client == null) return@LaunchedEffect
        if (didAutoOpenFromQuote) return@LaunchedEffect
        if (!deviceCalendarLoadDone) return@LaunchedEffect

        // If the quote already occurs today, the view opens on its saved date, or on today.
        if (focusQuoteScheduledForToday) {
            // An unparseable or missing saved date, or an earlier series start, falls back to today.
            val day0 = focusQuote?.scheduledDate?.let {
                com.solsaza.logic.JobScheduleRules.normalizeScheduleDateKey(it)?.let { key ->
                    runCatching { LocalDate.parse(key) }.getOrNull()
                }
            }?.takeIf { !it.isBefore(today) } ?: today
            // The grid focus is cleared because the view may move to another month.
            viewDate = day0.withDayOfMonth(1)
            scheduleMonthGridFocusDate = null
            selectedDate = day0
            didAutoOpenFromQuote = true
            return@LaunchedEffect
        }

        // Suggestions are searched from the first preferred work day on or after the start
        // anchored at today.
        val anchor = ScheduleSuggestionEngine.firstAnchorWorkDay(today.toKotlinLocalDate(), workDaysSet)
        val profile = ProfileManager.profile
        // The job length is clamped to 1 to 1440 minutes and the trip to 0 to 480 each way. For
        // example, a profile job length of 0 becomes 1.
        val jobM = profile.defaultJobDurationMinutes.coerceIn(1, 24 * 60)
        val tripM = profile.defaultTripMinutesEachWay.coerceIn(0, 480)
        val gen = ScheduleSuggestionEngine.generateSuggestions(
            searchAnchorDate = anchor,
            preferredWorkDays = workDaysSet,
            calendarRegistry = calendarRegistry,
            profile = profile,
            jobDurationMinutes = jobM,
            tripMinutesEachWay = tripM,
            deviceCalendarBusy = deviceCalendarBusyForScheduling,
            unavailableIsoDates = unavailableIsoForSchedule,
            excludeOperationalIds = emptyList(),
        )
        // Opens on the first suggestion's day; with no suggestion it opens on the anchor day. The
        // enum ordinal is zero-based, so March gives 2 + 1 = 3.
        val optimalMonth =
            (gen.firstOrNull()?.dayDateString?.let { LocalDate.parse(it) })
                ?: LocalDate.of(anchor.year, anchor.month.ordinal + 1, anchor.day)
        viewDate = optimalMonth.withDayOfMonth(1)
        scheduleMonthGridFocusDate = null
        selectedDate = optimalMonth
        didAutoOpenFromQuote = true
    }

    val palette = rememberScheduleCalendarPalette()
    // Both profile flags are re-read only when dataRevision changes.
    val use24HourClock = remember(dataRevision) { ProfileManager.profile.use24HourClock }
    val calendarWeekStartsOnMonday = remember(dataRevision) { ProfileManager.profile.calendarWeekStartsOnMonday }

    /** Bumps whenever the client registry is persisted; refreshes the scheduled-date overlay. */
    val registryPersistSeqState = ClientManager.registryPersistSeqFlow.collectAsState()
    // Reading the value here recomposes the screen on every persist.
    val registryPersistSeq = registryPersistSeqState.value
    // The key is the pair (client count, one "id:date:rule" entry per approved scheduled quote).
    // The scheduled dates are rebuilt only when this pair changes.
    val scheduleRegistryKey =
        remember(registryPersistSeq, dataRevision) {
            val list = ClientManager.allClients
            list.size to
                list.flatMap { c ->
                    c.quotes.filter { q -> q.isApproved && !q.scheduledDate.isNullOrBlank() }
                        .map { q -> "${q.quoteId}:${q.scheduledDate.orEmpty()}:${q.scheduleRecurrenceRule.orEmpty()}" }
                }
        }
    // Rebuilt from all clients only when the key pair changes, not on every persist.
    val indScheduledDates =
        remember(scheduleRegistryKey) {
            indScheduledDatesFromClients()
        }
    val d = selectedDate
    // False when no day is selected.
    val selectedDayHasIndSchedule =
        remember(d, indScheduledDates, dataRevision, registryPersistSeq) {
            d?.toString()?.let { ds -> dayHasSolsaZaScheduleForDetail(ds, indScheduledDates) } == true
        }

    // The snackbar scope belongs to this composition, so pending snackbars are cancelled when the
    // screen leaves.
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarScope = rememberCoroutineScope()

    // A non-null value shows the handoff dialog below.
    val pendingCalendarHandoffState = remember { mutableStateOf<PendingCalendarHandoff?>(null) }
    val pendingCalendarHandoff by pendingCalendarHandoffState

    // Remembered so the body gets a stable lambda; the counter and host captured here are
    // remembered objects, so they stay the same across recompositions.
    val removeScheduleListing =
        remember(calendarRegistry, scheduleOverlayRegistry, snackbarScope) {
            { date: LocalDate, appt: Appointment ->
                removeScheduleListingFromRegistry(
                    calendarRegistry,
                    scheduleOverlayRegistry,
                    snackbarScope,
                    scheduleRegistryRevision,
                    snackbarHostState,
                    date,
                    appt,
                )
            }
        }
    /** Clears a quote's job from one day in the app calendar and hides the matching device events on that day. */
    val onQuoteScheduleClearedOnDay =
        remember(calendarRegistry, scheduleOverlayRegistry) {
            { date: LocalDate, quoteId: String ->
                calendarRegistry.removeAppointmentsForQuoteId(date.toString(), quoteId)
                // deviceCalendarBusy is read through its state delegate when the lambda runs, so
                // the current device list is used even though it is not a remember key.
                val zone = java.time.ZoneId.systemDefault()
                val qNorm = quoteId.trim()
                // A blank id skips device-side hiding, but the registry removal above still runs
                // with the raw id.
                if (qNorm.isNotEmpty()) {
                    // A device event matches if its title contains "(#id)" or the job title parser
                    // returns the same trimmed id.
                    val quoteTag = "(#$qNorm)"
                    for (appt in deviceCalendarBusy) {
                        // Only events that map to the cleared local date are hidden; other days of
                        // the same quote stay visible.
                        if (DeviceCalendarLocalDate.forAppointment(appt, zone) != date) continue
                        if (
                            appt.title.contains(quoteTag) ||
                            JobScheduleRules.parseQuoteIdFromJobTitle(appt.title) == qNorm
                        ) {
                            com.solsaza.logic.DeviceCalendarHiddenEventsPersistence.hideDeviceEventId(
                                scheduleOverlayRegistry,
                                appt.systemId.trim(),
                            )
                        }
                    }
                }
                // The registry counter refreshes the body. The hidden counter reloads the hidden
                // set and reruns the device load effect.
                scheduleRegistryRevision.intValue++
                hiddenDeviceCalendarEventRevision.intValue++
            }
        }

    /** Clears a lead's visit on a day: the saved visit schedule, the app calendar entry and matching device events. */
    val onLeadVisitScheduleClearedOnDay =
        remember(calendarRegistry, scheduleOverlayRegistry) {
            { date: LocalDate, clientId: String ->
                val c = ClientManager.allClients.firstOrNull { it.id == clientId }
                // An unknown client id does nothing and bumps no counter.
                if (c != null) {
                    val visitTitle = JobScheduleRules.formatLeadVisitTitle(c.displayName)
                    // The saved visit is cleared first. After that, app and device entries are
                    // matched by exact title, so a renamed client's old entries no longer match.
                    ClientManager.clearLeadVisitSchedule(clientId)
                    calendarRegistry.removeAppointmentsForExactTitle(date.toString(), visitTitle)
                    val zone = java.time.ZoneId.systemDefault()
                    for (appt in deviceCalendarBusy) {
                        if (DeviceCalendarLocalDate.forAppointment(appt, zone) != date) continue
                        if (appt.title == visitTitle) {
                            com.solsaza.logic.DeviceCalendarHiddenEventsPersistence.hideDeviceEventId(
                                scheduleOverlayRegistry,
                                appt.systemId.trim(),
                            )
                        }
                    }
                    scheduleRegistryRevision.intValue++
                    hiddenDeviceCalendarEventRevision.intValue++
                }
            }
        }

    /** Like the lead visit clear above, but keeps the client's saved visit schedule. */
    val onLeadVisitArtifactsOnlyClearedOnDay =
        remember(calendarRegistry, scheduleOverlayRegistry) {
            { date: LocalDate, clientId: String ->
                val c = ClientManager.allClients.firstOrNull { it.id == clientId }
                // Same matching as the full clear, but the client's saved visit schedule is left
                // intact.
                if (c != null) {
                    val visitTitle = JobScheduleRules.formatLeadVisitTitle(c.displayName)
                    calendarRegistry.removeAppointmentsForExactTitle(date.toString(), visitTitle)
                    val zone = java.time.ZoneId.systemDefault()
                    for (appt in deviceCalendarBusy) {
                        if (DeviceCalendarLocalDate.forAppointment(appt, zone) != date) continue
                        if (appt.title == visitTitle) {
                            com.solsaza.logic.DeviceCalendarHiddenEventsPersistence.hideDeviceEventId(
                                scheduleOverlayRegistry,
                                appt.systemId.trim(),
                            )
                        }
                    }
                    // Both counters are bumped for the same refresh as the other clear callbacks.
                    scheduleRegistryRevision.intValue++
                    hiddenDeviceCalendarEventRevision.intValue++
                }
            }
        }

    // The body gets the MutableState holders themselves, so its edits land in the same state that
    // the effects and back handlers here read.
    Scaffold(
        topBar = { ScheduleScreenTopBar(onReturnToDashboard = onReturnToDashboard, onBack = onBack) },
        snackbarHost = { ScheduleScreenSnackbarHost(hostState = snackbarHostState) },
    ) { paddingValues ->
        ScheduleScreenBody(
            pendingPastScheduleCommit = pendingPastScheduleCommit,
            workDaysSet = workDaysSet,
            today = today,
            snackbarScope = snackbarScope,
            onScheduled = onScheduled,
            onNavigateToDashboardSchedule = onNavigateToDashboardSchedule,
            onQuoteScheduleClearedOnDay = onQuoteScheduleClearedOnDay,
            onLeadVisitArtifactsOnlyClearedOnDay = onLeadVisitArtifactsOnlyClearedOnDay,
            snackbarHostState = snackbarHostState,
            pendingCalendarHandoff = pendingCalendarHandoffState,
            scheduleMonthGridFocusDate = scheduleMonthGridFocusDateState,
            selectedDate = selectedDateState,
            scheduleMoveSession = scheduleMoveSessionState,
            scheduleMovePick = scheduleMovePickState,
            scheduleMoveSlotIndex = scheduleMoveSlotIndex,
            viewDate = viewDateState,
            pendingUnscheduleFromMovePick = pendingUnscheduleFromMovePick,
            onLeadVisitScheduleClearedOnDay = onLeadVisitScheduleClearedOnDay,
            showScheduleMonthCalendarFilterHelp = showScheduleMonthCalendarFilterHelp,
            client = client,
            focusQuoteId = focusQuoteId,
            scheduleBrowseOnly = scheduleBrowseOnly,
            onExitBookingMode = onExitBookingMode,
            calendarWeekStartsOnMonday = calendarWeekStartsOnMonday,
            unavailableIsoForSchedule = unavailableIsoForSchedule,
            calendarRegistry = calendarRegistry,
            indScheduledDates = indScheduledDates,
            dataRevision = dataRevision,
            deviceCalendarBusyForScheduling = deviceCalendarBusyForScheduling,
            palette = palette,
            markDaysOffMode = markDaysOffModeState,
            scheduleMonthCalendarFilterManaged = scheduleMonthCalendarFilterManaged,
            scheduleRegistryRevision = scheduleRegistryRevision,
            unavailableDatesRevision = unavailableDatesRevision,
            selectedDayHasIndSchedule = selectedDayHasIndSchedule,
            use24HourClock = use24HourClock,
            selectedScheduleQuoteId = selectedScheduleQuoteIdState,
            removeScheduleListing = removeScheduleListing,
            scheduleOverlayRegistry = scheduleOverlayRegistry,
            registryPersistSeqState = registryPersistSeqState,
            hiddenDeviceCalendarEventRevision = hiddenDeviceCalendarEventRevision,
            paddingValues = paddingValues,
        )
    }

    // Dismissing, confirming and cancelling each go through their own helper. Only confirm
    // receives the context.
    pendingCalendarHandoff?.let { handoff ->
        AlertDialog(
            onDismissRequest = {
                dismissPendingCalendarHandoff(handoff, pendingCalendarHandoffState)
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirmPendingCalendarHandoff(context, handoff, pendingCalendarHandoffState)
                    },
                    colors = SolsaZaFilledPrimaryButtonColors(),
                ) {
                    ScheduleScreenConfirmLabel()
                }
            },
            dismissButton = {
                Button(
                    onClick = {
                        cancelPendingCalendarHandoff(handoff, pendingCalendarHandoffState)
                    },
                ) {
                    ScheduleScreenCancelLabel()
                }
            },
            title = { ScheduleScreenHandoffTitle() },
            text = { ScheduleScreenHandoffText() },
        )
    }

    // Back first clears the selected day or an active move. Because this one needs one of these
    // set and the next needs all three unset, only one handler is enabled at a time.
    BackHandler(enabled = selectedDate != null || scheduleMovePick != null || scheduleMoveSession != null) {
        clearScheduleMoveState(
            scheduleMovePickState,
            scheduleMoveSessionState,
            scheduleMoveSlotIndex,
            scheduleMonthGridFocusDateState,
            selectedDateState,
        )
    }

    // With nothing selected and no move active, back leaves booking mode instead of the screen.
    BackHandler(
        enabled =
            client != null && focusQuoteId != null && !scheduleBrowseOnly &&
                selectedDate == null && scheduleMovePick == null &&
                scheduleMoveSession == null,
    ) {
        onExitBookingMode()
    }
}

@Composable
private fun ScheduleScreenConfirmLabel() {
    // Label of the handoff dialog's confirm button.
    Text("Confirm and go this month")
}

@Composable
private fun ScheduleScreenCancelLabel() {
    // Label of the handoff dialog's dismiss button.
    Text("Cancel")
}

@Composable
private fun ScheduleScreenHandoffTitle() {
    // Title of the handoff dialog.
    Text("Leaving SolsaZa? (RT-089)")
}

@Composable
private fun ScheduleScreenHandoffText() {
    // Body text of the handoff dialog.
    Text(
        "When you tap OK, this currently shows an in-app placeholder — no external calendar opens yet.",
    )
}
