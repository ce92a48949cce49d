package com.solsaza.ui.schedule

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.solsaza.core.OpsDates
import com.solsaza.logic.Appointment
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.RegistryManager
import com.solsaza.logic.ScheduleOverlayPersistence
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.calendar.IndAppointment
import com.solsaza.logic.calendar.indDefaultScheduleSeed
import com.solsaza.logic.schedule.ScheduleMovePick
import com.solsaza.logic.schedule.ScheduleMoveSession
import com.solsaza.logic.schedule.SchedulePastDateCommit
import com.solsaza.logic.schedule.ScheduleScreenArtifactSync
import com.solsaza.logic.schedule.ScheduleScreenCoordinator
import com.solsaza.ui.showSolsaZaSnackbar
import com.solsaza.ui.screens.ScheduleScreenHosts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Holds schedule screen UI state and derived data.
 */
internal class ScheduleScreenState(
    val client: BusinessClient?,
    val focusQuoteId: String?,
    val focusEntryId: Long,
    val dataRevision: Int,
    val hosts: ScheduleScreenHosts,
    val onScheduled: () -> Unit,
    val onNavigateToDashboardSchedule: () -> Unit,
    val onExitBookingMode: () -> Unit,
) {
    /**
     * Must be assigned before removeScheduleListing or showSnackbar run, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var snackbarHostState: SnackbarHostState
    lateinit var snackbarScope: CoroutineScope

    val platformContext = hosts.platformContext

    /**
     * Captured once at construction and not refreshed if the screen stays open past midnight.
     */
    val today: LocalDate = OpsDates.today()

    /** Busy entries from the device calendar. */
    var deviceCalendarBusy by mutableStateOf<List<IndAppointment>>(emptyList())

    var deviceCalendarLoadDone by mutableStateOf(false)

    /**
     * Starts on the first day of the current month.
     */
    var viewDate by mutableStateOf(OpsDates.firstOfMonth(OpsDates.today()))
    var selectedDate by mutableStateOf<LocalDate?>(null)
    var selectedScheduleQuoteId by mutableStateOf<String?>(null)

    var scheduleMonthGridFocusDate by mutableStateOf<LocalDate?>(null)

    var filterManagedOnly by mutableStateOf(false)
    var markDaysOffMode by mutableStateOf(false)
    var showFilterManagedHelp by mutableStateOf(false)

    private var profileSnapshotCache: ScheduleScreenDerivedData.ScheduleProfileSnapshot? = null

    /**
     * Sentinel key; the null cache already forces the first build, so this value never
     * short-circuits a read.
     */
    private var profileSnapshotCacheKey = Long.MIN_VALUE

    /** Busy list the cached snapshot was built from. */
    private var profileSnapshotCacheBusy: List<IndAppointment>? = null

    /** Date keys of user-marked unavailable days. */
    val schedulingUnavailableDates: Set<String>
        get() = cachedProfileSnapshot().schedulingUnavailableDates

    val calendarWeekStartsOnMonday: Boolean
        get() = cachedProfileSnapshot().calendarWeekStartsOnMonday

    val deviceCalendarBusyForScheduling: List<IndAppointment>
        get() = cachedProfileSnapshot().deviceCalendarBusyForScheduling

    val hiddenDeviceCalendarEventIds: Set<String>
        get() = cachedProfileSnapshot().hiddenDeviceCalendarEventIds

    /** Client registry, or a file-backed one when none is loaded. */
    val scheduleOverlayRegistry: RegistryManager = ClientManager.registryManager
        ?: RegistryManager(FileRegistry(platformContext))

    /** Bumped when schedule listings are removed or cleared. */
    var scheduleRegistryRevision by mutableIntStateOf(0)

    /** Part of the profile snapshot cache key; bumped after artifact clears. */
    var hiddenDeviceCalendarEventRevision by mutableIntStateOf(0)

    val schedulingWorkDays: Set<Int>
        get() = cachedProfileSnapshot().schedulingWorkDays

    /** User's clock preference from the profile. */
    val use24HourClock: Boolean
        get() = ProfileManager.profile.use24HourClock

    /**
     * Null when there is no focus id, no client, or no quote with that id.
     */
    val focusQuote: Quote?
        get() = focusQuoteId?.let { id -> client?.quotes?.find { it.quoteId == id } }

    val focusQuoteScheduledForToday: Boolean
        get() = ScheduleScreenCoordinator.focusQuoteScheduledForToday(focusQuote, today)

    /**
     * Must be assigned before first use; lateinit gives no default.
     */
    lateinit var booking: ScheduleScreenBookingBridge

    var pendingCalendarHandoff by mutableStateOf<PendingCalendarHandoff?>(null)

    /** Pending confirmation for booking or moving into a past day. */
    var pendingPastScheduleCommit by mutableStateOf<SchedulePastDateCommit?>(null)

    var scheduleMoveSession by mutableStateOf<ScheduleMoveSession?>(null)

    var scheduleMoveSlotIndex by mutableIntStateOf(0)

    var scheduleMoveShowJobDurations by mutableStateOf(false)
    /**
     * Clamped to 1..1440 minutes, so a profile value of 0 becomes 1 and 2000 becomes 1440.
     */
    var scheduleMoveJobDurationMinutes by mutableIntStateOf(
        ProfileManager.profile.defaultJobDurationMinutes.coerceIn(1, 1440),
    )
    /**
     * Clamped to 0..480 minutes each way.
     */
    var scheduleMoveTripMinutes by mutableIntStateOf(
        ProfileManager.profile.defaultTripMinutesEachWay.coerceIn(0, 480),
    )
    var scheduleMoveBufferMinutes by mutableIntStateOf(
        ProfileManager.profile.interimBufferMinutes.coerceIn(0, 480),
    )

    var pendingUnscheduleFromMovePick by mutableStateOf<ScheduleMovePick?>(null)

    var scheduleMoveCommittedPick by mutableStateOf<ScheduleMovePick?>(null)

    var scheduleBookingSlotIndex by mutableIntStateOf(0)

    var scheduleBookingShowJobDurations by mutableStateOf(false)
    /**
     * Same clamps as the move-mode values, kept as separate state so booking and moving do not
     * share edits.
     */
    var scheduleBookingJobDurationMinutes by mutableIntStateOf(
        ProfileManager.profile.defaultJobDurationMinutes.coerceIn(1, 1440),
    )
    var scheduleBookingTripMinutes by mutableIntStateOf(
        ProfileManager.profile.defaultTripMinutesEachWay.coerceIn(0, 480),
    )
    var scheduleBookingBufferMinutes by mutableIntStateOf(
        ProfileManager.profile.interimBufferMinutes.coerceIn(0, 480),
    )
    var scheduleBookingRecurrenceRule by mutableStateOf<String?>(null)

    /**
     * The hidden-event bump changes the snapshot key, and clearing the cache forces a rebuild even
     * if the key were to collide.
     */
    fun bumpAfterArtifactClear() {
        scheduleRegistryRevision++
        hiddenDeviceCalendarEventRevision++
        profileSnapshotCache = null
    }

    var didAutoOpenFromQuote by mutableStateOf(false)

    var scheduleMovePick by mutableStateOf<ScheduleMovePick?>(null)

    /**
     * Rebuilds the snapshot only when the packed key or busy list changes or the cache was dropped. Packing is
     * ((dataRevision shl 32 or unavailableDatesRevision) shl 16 or
     * hiddenDeviceCalendarEventRevision) xor deviceCalendarBusy.size. For example, revisions 1, 2,
     * 3 with 0 busy entries give 1 shl 48 + 2 shl 16 + 3.
     */
    private fun cachedProfileSnapshot(): ScheduleScreenDerivedData.ScheduleProfileSnapshot {
        // Rebuild the snapshot whenever one of its inputs changes.
        val key = (((dataRevision.toLong() shl 32) or unavailableDatesRevision.toLong()) shl 16 or
            hiddenDeviceCalendarEventRevision.toLong()) xor deviceCalendarBusy.size.toLong()
        if (profileSnapshotCache == null || profileSnapshotCacheKey != key ||
            profileSnapshotCacheBusy !== deviceCalendarBusy
        ) {
            profileSnapshotCacheBusy = deviceCalendarBusy
            // The key is stored before the build runs, so a later read with the same key reuses
            // whatever the build returned.
            profileSnapshotCacheKey = key
            profileSnapshotCache = buildScheduleProfileSnapshot(this)
        }
        // Not null here, because the branch above fills the cache whenever it was null.
        return profileSnapshotCache!!
    }

    /**
     * Clears only the day's artifacts; clearClientManagerRow = false leaves the client in the
     * quotes pipeline.
     */
    fun onLeadVisitArtifactsOnlyClearedOnDay(day: LocalDate, clientId: String) {
        ScheduleScreenArtifactSync.clearLeadVisitOnDay(
            calendarRegistry = calendarRegistry,
            overlayRegistry = scheduleOverlayRegistry,
            deviceAppointments = deviceCalendarBusy,
            day = day,
            clientId = clientId,
            clearClientManagerRow = false,
        )
        bumpAfterArtifactClear()
    }

    /**
     * Same as onLeadVisitArtifactsOnlyClearedOnDay, but also removes the client from the quotes
     * pipeline.
     */
    fun onLeadVisitScheduleClearedOnDay(day: LocalDate, clientId: String) {
        ScheduleScreenArtifactSync.clearLeadVisitOnDay(
            calendarRegistry = calendarRegistry,
            overlayRegistry = scheduleOverlayRegistry,
            deviceAppointments = deviceCalendarBusy,
            day = day,
            clientId = clientId,
            clearClientManagerRow = true,
        )
        bumpAfterArtifactClear()
    }

    fun onQuoteScheduleClearedOnDay(day: LocalDate, quoteId: String) {
        ScheduleScreenArtifactSync.clearQuoteArtifactsOnDay(
            calendarRegistry = calendarRegistry,
            overlayRegistry = scheduleOverlayRegistry,
            deviceAppointments = deviceCalendarBusy,
            day = day,
            quoteId = quoteId,
        )
        bumpAfterArtifactClear()
    }

    fun onInAppQuoteUnscheduled(day: LocalDate, quoteId: String) {
        // Local state is cleared first, then the host is notified through onScheduled.
        onQuoteScheduleClearedOnDay(day, quoteId)
        onScheduled()
    }

    fun onInAppLeadVisitUnscheduled(day: LocalDate, clientId: String) {
        onLeadVisitScheduleClearedOnDay(day, clientId)
        onScheduled()
    }

    /** Removes a listing from the calendar and overlay registry, then confirms with a snackbar. */
    fun removeScheduleListing(day: LocalDate, appointment: Appointment) {
        val removed = ScheduleScreenArtifactSync.persistRegistryRemoval(
            calendarRegistry = calendarRegistry,
            overlayRegistry = scheduleOverlayRegistry,
            day = day,
            appointment = appointment,
        )
        // The revision bump and confirmation happen only when the registry reports an actual
        // removal, so a miss stays silent.
        if (removed) {
            scheduleRegistryRevision++
            snackbarScope.launch { showSnackbar("Removed from schedule") }
        }
    }

    /** Seeded with this year's default schedule, minus entries removed in the overlay registry. */
    val calendarRegistry: CalendarRegistry = CalendarRegistry().apply {
        // scheduleOverlayRegistry is declared above this property, so it is already initialized
        // here. Declaring this property above it would pass null.
        parseEvents(indDefaultScheduleSeed(OpsDates.today().year))
        ScheduleOverlayPersistence.applyRemovedToRegistry(this, scheduleOverlayRegistry)
    }

    suspend fun showSnackbar(message: String) {
        snackbarHostState.showSolsaZaSnackbar(message)
    }

    fun toggleScheduleDayOff(day: LocalDate) {
        ScheduleScreenCoordinator.toggleScheduleDayOff(day)
        // A revision bump plus a dropped cache ensures the next schedulingUnavailableDates read
        // reflects the toggle.
        unavailableDatesRevision++
        profileSnapshotCache = null
    }

    /** True while a schedule move is in progress. */
    val calendarScheduleMoveActive: Boolean
        get() = scheduleMovePick != null || scheduleMoveSession != null

    /**
     * True when a client is attached and the screen is neither browse-only nor moving.
     */
    val scheduleBookingActive: Boolean
        get() = client != null && !scheduleBrowseOnly && !calendarScheduleMoveActive

    /**
     * True when no booking is pending (no client, or the focus quote is already scheduled for today)
     * and no move is in progress.
     */
    val scheduleBrowseOnly: Boolean
        get() =
            (client == null || focusQuoteScheduledForToday) &&
                scheduleMovePick == null &&
                scheduleMoveSession == null &&
                scheduleMoveCommittedPick == null

    /**
     * Read by cachedProfileSnapshot and toggleScheduleDayOff. No initializer above may call the
     * snapshot, because this property is initialized last.
     */
    var unavailableDatesRevision by mutableIntStateOf(0)
}
