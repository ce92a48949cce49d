package com.welbelix.solsaza

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.CalendarContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solsaza.core.OpsDates
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.CalendarRegistry
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.ScheduleRecurrence
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.ui.AppTimeFormat
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.calendar.CalendarContractProvider

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ScheduleTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val testName = TestName()
    private val today = OpsDates.today()

    /** The [n]th work day (Monday to Friday, the profile default) after today. */
    private fun workDay(n: Int): LocalDate {
        var d = today
        var k = 0
        while (k < n) {
            d = d.plus(DatePeriod(days = 1))
            if (d.dayOfWeek.isoDayNumber <= 5) k++
        }
        return d
    }

    private fun at(d: LocalDate, hour: Int) = d.atTime(hour, 0).toInstant(OpsDates.systemTimeZone()).toEpochMilliseconds()
    private val jobDay = workDay(2)
    private val busyDay = workDay(3)
    private val blockedDay = workDay(6)
    private lateinit var calendar: CalendarContractProvider

    private fun approved(id: String, client: String, day: LocalDate? = null, hour: Int = 9) = Quote(
        quoteId = id, clientName = client, items = listOf(LineItem("Work", 1.0, Money.fromDouble(100.0))),
        date = today.toString(), dateTimestamp = System.currentTimeMillis(), isLocked = true, isApproved = true,
        approvedAt = today.toString(), scheduledDate = day?.toString(), scheduledStartEpochMillis = day?.let { at(it, hour) },
        scheduledDurationMinutes = day?.let { 120 },
    )

    private fun client(name: String, lead: Boolean = false) = ClientManager.saveClient(
        name = name, street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "5555550100", email = "", isLead = lead, bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()

    /**
     * Ann with two approved jobs to book; Bob with two jobs booked on [jobDay] (09:00 and 13:00);
     * Carl, a lead without a visit, and Dee, a lead with a visit on [jobDay]. The device calendar
     * (stand-in, readable) holds a dentist visit and a birthday party on [busyDay] for the tests
     * that read it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(testName).around(BehindExpiry {
        ProfileManager.saveProfile(
            BusinessProfile(ownerName = "Pat Owner", businessName = "Pat Repairs", phone = "5555550199", email = "pat@example.com",
                use24HourClock = true, scheduleUnavailableIsoDates = setOf(blockedDay.toString())),
        )
        val ann = client("Ann Smith")
        ClientManager.saveFinalizedQuote(ann, approved("2000001", "Ann Smith"))
        ClientManager.saveFinalizedQuote(ann, approved("2000002", "Ann Smith"))
        val bob = client("Bob Jones")
        ClientManager.saveFinalizedQuote(bob, approved("3000001", "Bob Jones", jobDay, 9))
        ClientManager.saveFinalizedQuote(bob, approved("3000002", "Bob Jones", jobDay, 13))
        client("Carl Lead", lead = true)
        ClientManager.patchLeadVisitDateIfValid(client("Dee Lead", lead = true), jobDay.toString(), setOf(1, 2, 3, 4, 5), null, false)
        if (testName.methodName.startsWith("deviceCalendar") || testName.methodName.startsWith("calendarGrid")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
            calendar = CalendarContractProvider.install().apply {
                addEvent("Dentist", at(busyDay, 11), at(busyDay, 12))
                addEvent("Birthday party", at(busyDay, 13), at(busyDay, 14))
            }
        }
    }).around(compose)

    private fun quote(id: String) = ClientManager.findQuoteByQuoteId(id)!!
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) {
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    private fun awaitShown(text: String) = compose.waitUntil(5_000) { shown(text) }

    /** Waits for the background save of [id]'s schedule (going home reloads small client lists from disk). */
    private fun awaitSaved(id: String) = compose.waitUntil(5_000) {
        ClientManager.registryManager!!.loadClients().flatMap { it.quotes }.any { it.quoteId == id && it.scheduledDate == quote(id).scheduledDate }
    }

    /** Turns the month grid to [d]'s month and taps the day. */
    private fun openDay(d: LocalDate) {
        showMonth(d)
        compose.onNode(hasText(d.dayOfMonth.toString()) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    private fun showMonth(d: LocalDate) {
        repeat(3) {
            if (compose.onAllNodesWithText(OpsDates.monthYearTitle(d)).fetchSemanticsNodes().isEmpty()) {
                compose.onNodeWithContentDescription(if (d > today) "Next" else "Prev").performClick()
                compose.waitForIdle()
            }
        }
    }

    /** Today's first approved job opens its quote, whose next step opens the calendar in booking mode. */
    private fun bookFromToday() {
        compose.openFromDashboard("Today")
        click("SET SCHEDULE DATE")
        click("SET SCHEDULE DATE")
        awaitSlotOpened()
    }

    /** The calendar opens the first free day once the device calendar is read (off the main thread). */
    private fun awaitSlotOpened() = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText("Accept this slot") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    /** Start–end labels of the open slots the day panel offers. */
    private fun slotLabels() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } }
        .filter { Regex("""\d\d:\d\d – \d\d:\d\d""").matches(it) }

    @Test
    fun bookTwoQuotesJobsIntoSuggestedSlots() {
        bookFromToday()
        click("Accept this slot")
        val first = listOf("2000001", "2000002").map(::quote).single { it.scheduledDate != null }
        assertEquals(QuoteStatus.SCHEDULED, QuoteStatusRegistry.getQuoteStatus(first))
        assertEquals(120, first.scheduledDurationMinutes)
        assertEquals(first.scheduledDate, OpsDates.localDateFromEpochMillis(first.scheduledStartEpochMillis!!).toString())
        // The second job, booked from the client's quote, gets the next open slot, clear of the first.
        awaitSaved(first.quoteId)
        compose.onNodeWithContentDescription("Back").performClick()
        val secondId = listOf("2000001", "2000002").single { it != first.quoteId }
        compose.openFromDashboard("Clients")
        click("Ann Smith")
        click("#$secondId · $108.25")
        click("SET SCHEDULE DATE")
        awaitSlotOpened()
        click("Accept this slot")
        val second = quote(secondId)
        assertEquals(QuoteStatus.SCHEDULED, QuoteStatusRegistry.getQuoteStatus(second))
        assertTrue(second.scheduledStartEpochMillis!! >= first.scheduledStartEpochMillis!! + 120 * 60_000L)
    }

    @Test
    fun calendarGridAndDayDetailListJobsLeadVisitsAndDeviceEvents() {
        compose.openFromDashboard("Calendar")
        // The month's busy days: with "Show only jobs from this app" (the switch under "Mark days off")
        // the Upcoming list holds Bob's job day.
        showMonth(jobDay)
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitForIdle()
        assertTrue(shown("Job scheduled in this app"))
        // Its card opens the day: both jobs and the lead visit.
        click(OpsDates.longWeekdayDateTitle(jobDay))
        assertTrue(shown("JOB: Bob Jones (#3000001)"))
        assertTrue(shown("JOB: Bob Jones (#3000002)"))
        assertTrue(shown("LEAD VISIT: Dee Lead"))
        // A device-calendar day: the dentist visit shows, the birthday party (a personal phrase) does not.
        openDay(busyDay)
        assertTrue(shown("Dentist"))
        assertTrue(!shown("Birthday party"))
    }

    @Test
    fun deviceCalendarEventIsBusyWhenBooking() {
        // The dentist visit (11:00-12:00) blocks as a calendar entry of the default job length
        // (11:00-13:00); the birthday party (13:00-14:00) blocks nothing.
        bookFromToday()
        openDay(busyDay)
        val zone = OpsDates.systemTimeZone()
        fun label(h: Int, m: Int) = AppTimeFormat.formatInstantTime(at(busyDay, h) + m * 60_000L, zone, true) + " – " +
            AppTimeFormat.formatInstantTime(at(busyDay, h + 2) + m * 60_000L, zone, true)
        assertEquals(listOf(label(8, 15), label(13, 15)), slotLabels())
    }

    @Test
    fun deviceCalendarOrphanJobEventOpensInTheCalendarApp() {
        // An app-tagged job event whose quote no longer exists offers Delete, which opens it in the calendar app.
        val orphan = calendar.addEvent("JOB: Zed Gone (#9999999)", at(busyDay, 15), at(busyDay, 16), CalendarRegistry.wrapDescription("", "9999999"))
        val calendarApp = ComponentName("com.example.calendar", "com.example.calendar.ViewEvent")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply { addActivityIfNotPresent(calendarApp) }.addIntentFilterForActivity(
            calendarApp,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content") },
        )
        compose.openFromDashboard("Calendar")
        openDay(busyDay)
        click("Delete")
        awaitShown("Delete from calendar?")
        compose.onNode(hasText("Open") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        val view = generateSequence { nextStarted() }.first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(android.content.ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, orphan), view.data)
        assertEquals("Opened in your calendar app — delete the event there if you no longer need it.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leadVisitBookedFromTheLeadsCalendar() {
        compose.openFromDashboard("Leads")
        click("Carl Lead")
        click("Calendar")
        val day = workDay(5)
        openDay(day)
        click("Accept this slot")
        assertEquals(day.toString(), ClientManager.getAllClients().single { it.name == "Carl Lead" }.leadVisitDate)
    }

    @Test
    fun moveJobUndoTheMoveAndUnscheduleAnother() {
        compose.openFromDashboard("Calendar")
        // Unschedule Bob's afternoon job from its move banner.
        openDay(jobDay)
        compose.onAllNodesWithText("Move")[1].performScrollTo().performClick()
        compose.waitForIdle()
        click("Remove from schedule")
        click("Unschedule")
        assertNull(quote("3000002").scheduledDate)
        awaitShown("Removed from schedule")
        // Move the morning job to another day.
        openDay(jobDay)
        compose.onAllNodesWithText("Move")[0].performClick()
        compose.waitForIdle()
        val target = workDay(4)
        openDay(target)
        click("Accept this slot")
        assertEquals(target.toString(), quote("3000001").scheduledDate)
        // The quote offers Undo, which puts the job back on its old day and time.
        awaitSaved("3000001")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.openFromDashboard("Clients")
        click("Bob Jones")
        click("#3000001 · $108.25")
        awaitShown("Undo")
        click("Undo")
        compose.waitUntil(5_000) { quote("3000001").scheduledDate == jobDay.toString() }
        assertEquals(at(jobDay, 9), quote("3000001").scheduledStartEpochMillis)
    }

    @Test
    fun weeklyRepeatShowsItsOccurrences() {
        bookFromToday()
        // The custom editor's interval field does not keep a character that leaves the number as it was.
        click("Repeat: Does not repeat")
        click("Custom…")
        val every = compose.onNode(hasSetTextAction() and hasText("Every (weeks)", substring = true))
        every.performTextReplacement("2x")
        compose.waitForIdle()
        every.assert(hasText("2"))
        click("Cancel")
        click("Repeat: Does not repeat")
        compose.onNodeWithText("Weekly on", substring = true).performClick()
        compose.waitForIdle()
        click("Accept this slot")
        val booked = listOf("2000001", "2000002").map(::quote).single { it.scheduledDate != null }
        assertTrue(booked.scheduleRecurrenceRule!!.contains("FREQ=WEEKLY"))
        // The calendar (browse) lists the job a week and two weeks later.
        val first = OpsDates.parseIsoOrNull(booked.scheduledDate!!)!!
        for (weeks in 1..2) {
            openDay(first.plus(DatePeriod(days = 7 * weeks)))
            assertTrue(shown("JOB: Ann Smith (#${booked.quoteId})"))
        }
        // Every other week on Monday and Friday counts Monday-to-Sunday weeks, so the Friday after a Monday start is in.
        assertEquals(
            setOf("2025-01-06", "2025-01-10", "2025-01-20", "2025-01-24"),
            ScheduleRecurrence.occurrenceDateKeysInRange("2025-01-06", "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,FR", LocalDate(2025, 1, 24)),
        )
    }

    @Test
    fun bookingHandsTheJobToTheDeviceCalendar() {
        ProfileManager.saveProfile(ProfileManager.profile.copy(addScheduledJobsToDeviceCalendar = true))
        val calendarApp = ComponentName("com.example.calendar", "com.example.calendar.EditEvent")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply { addActivityIfNotPresent(calendarApp) }.addIntentFilterForActivity(
            calendarApp,
            IntentFilter(Intent.ACTION_INSERT).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content") },
        )
        bookFromToday()
        click("Repeat: Does not repeat")
        compose.onNodeWithText("Monthly on day", substring = true).performClick()
        compose.waitForIdle()
        click("Accept this slot")
        awaitShown("Add to device calendar?")
        click("Add to Google Calendar")
        val booked = listOf("2000001", "2000002").map(::quote).single { it.scheduledDate != null }
        val insert = generateSequence { nextStarted() }.first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.data)
        assertTrue(insert.getStringExtra(CalendarContract.Events.TITLE)!!.contains("Ann Smith"))
        assertEquals(booked.scheduledStartEpochMillis, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(booked.scheduledStartEpochMillis!! + 120 * 60_000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals(java.util.TimeZone.getDefault().id, insert.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE))
        assertEquals(booked.scheduleRecurrenceRule, insert.getStringExtra(CalendarContract.Events.RRULE))
    }

    @Test
    fun nonWorkBlockedAndPastDaysAndWorkHours() {
        ProfileManager.saveProfile(ProfileManager.profile.copy(workDayStartMinutesFromMidnight = 9 * 60, workDayEndMinutesFromMidnight = 12 * 60))
        bookFromToday()
        // Only the work window is offered: one 2-hour job between 09:00 and 12:00.
        openDay(workDay(3))
        assertEquals(listOf("09:15 – 11:15"), slotLabels())
        // A weekend day and a day marked unavailable are refused.
        var saturday = today.plus(DatePeriod(days = 1))
        while (saturday.dayOfWeek.isoDayNumber != 6) saturday = saturday.plus(DatePeriod(days = 1))
        openDay(saturday)
        awaitShown("Scheduling isn’t available on non-work days.")
        openDay(blockedDay)
        awaitShown("No open slot on that day.")
        // A past day asks first; Cancel leaves the job unscheduled.
        var past = today.minus(DatePeriod(days = 1))
        while (past.dayOfWeek.isoDayNumber > 5) past = past.minus(DatePeriod(days = 1))
        openDay(past)
        click("Accept this slot")
        awaitShown("Schedule a past date?")
        click("Cancel")
        assertTrue(listOf("2000001", "2000002").all { quote(it).scheduledDate == null })
    }
}
