/*
 * Holds the user-facing text for the scheduling and calendar screens as compile-time string
 * constants, plus a few functions that insert a quote id, weekday, ordinal or time range into a
 * fixed template. Nothing here keeps state or reads settings. Callers pick a constant to match
 * their situation, such as a day marked unavailable, a move-job session, a denied calendar
 * permission or a failed device-calendar write. Several messages name other labels from this
 * object by their visible words, for example Accept this slot, Mark days off, Remove and Move to
 * another day. Those messages need to change together with the constants they quote.
 */
package com.solsaza.ui

object UiCopySchedule {

    /**
     * Names the Mark days off control by its visible label, so the text depends on markDaysOffChip
     * keeping that wording.
     */
    const val dayUnavailableNotice =
        "This date is marked unavailable (vacation, wedding, etc.). Remove it with “Mark days off” on Schedule or under Settings → Scheduling."

    const val nonWorkDayNotice =
        "Not a work day — turn this day on under Settings → Scheduling if you work then."

    const val filterManaged = "Show only jobs from this app"

    const val filterManagedSubtitle =
        "When off, personal and other-calendar events can still count as busy when suggesting slots."

    const val filterManagedHelpCd = "Help: show only jobs from this app on Calendar"

    const val deviceCalendarHeading = "Your calendar app (N78-Ops)"

    const val openedDaySection = "Details for this day"

    const val upcomingSection = "Upcoming"

    const val movedJobDeviceCalendarManualHint =
        "Updated in N78-Ops. Open your calendar app if you need a matching device event."

    const val scheduledInAppNoAutoCalendar =
        "Saved in N78-Ops. Open your calendar app yourself if you want a matching device reminder."

    const val moveJobRepeatAfterScheduleHint =
        "Set how often this job repeats on the calendar."

    /**
     * Tells the user to press the button whose text is scheduleThisSlotButton, and quotes that
     * label word for word.
     */
    const val moveJobPickDayBanner =
        "Use Next available slot to cycle open times, then Accept this slot. Tap a work day on the calendar to pick another date."

    /**
     * Gives the same steps as moveJobPickDayBanner, but for a session already on a chosen day: it
     * offers another time that day first and another day second.
     */
    const val moveJobSessionBanner =
        "Use Next available slot for another time that day, then Accept this slot. Tap another work day on the calendar to pick a different day."

    const val deviceCalendarHelpIconDescription = "Help — calendar app rows"

    const val openScheduleFromClient = "Schedule — choose a day on the calendar"

    const val doneBrowsingBooking = "Done browsing"

    /**
     * Appends the quote id as given, with no trimming or formatting, after a middle-dot separator;
     * quoteId "Q-12" gives "Booking quote · Q-12".
     */
    fun bookingQuoteLine(quoteId: String) = "Booking quote · $quoteId"

    /**
     * Uses the same pattern as bookingQuoteLine, but with a plain space before the id; "Q-12"
     * gives "Suggested slot for quote Q-12".
     */
    fun suggestedSlotForQuote(quoteId: String) = "Suggested slot for quote $quoteId"

    const val rescheduleJobTitle = "Reschedule"

    const val rescheduleJobBody =
        "Move to the next open time today, or pick another work day on the calendar."

    const val changeJobDurationsButton = "Change Job Durations"

    const val hideJobDurationsButton = "Hide job durations"

    const val adjustJobDurationButton = "Adjust job duration"

    const val jobDurationLabel = "Job duration"

    const val addToCalendar = "Add to calendar"

    const val addToCalendarPromptTitle = "Add to calendar?"

    const val addToCalendarPromptBody =
        "The job is saved in N78-Ops. Add a copy to your calendar app for reminders and visibility."

    const val noOpenSlots =
        "No open slot fits with these numbers. Try a shorter job duration or less trip time."

    const val calendarPermissionDenied =
        "Calendar permission is off. N78-Ops can still save jobs; turn on calendar access in system Settings to add device events or use restore checks."

    const val calendarSaveFailed =
        "Couldn’t add this to your device calendar. Your schedule is still saved in N78-Ops."

    const val noCalendarApp =
        "No calendar app is available to add this event. Your job is still saved in N78-Ops."

    const val removeFromSchedule = "Remove"

    const val unscheduleInAppJobTitle = "Remove from schedule?"

    const val unscheduleInAppJobMessage =
        "Clears this visit on the quote or lead. It does not delete events from your device calendar."

    const val openEventInCalendarApp = "Open to edit or delete"

    /**
     * Two literals are joined with +, and the first ends in a space so the sentences don't run
     * together; the value is still a const because both parts are constants.
     */
    const val removeEventInCalendarHint =
        "Tap Remove when it appears to clear this day on the quote inside N78-Ops first. " +
            "Open only jumps to your system calendar app, where delete is often blocked for synced accounts."

    /**
     * Mentions only Remove, not the Open step, unlike removeEventInCalendarHint, and says plainly
     * that the device calendar event stays.
     */
    const val removeEventInCalendarHintBrowseOnly =
        "Remove clears scheduling inside N78-Ops for this job. It does not remove the event from your device calendar app."

    /** Heading for the opened day when the suggested slot is for another date. */
    const val openedDaySectionNotSuggestedDay = "This calendar day"

    /**
     * Written as the subtitle under openedDaySectionNotSuggestedDay; it explains why the listed
     * events may not match the suggested time.
     */
    const val openedDaySectionNotSuggestedDaySubtitle =
        "The suggested time above is for another date — below is what’s on the day shown in the calendar."

    const val dayDetailFor = "Details"

    const val everythingElseThatDay = "Everything on that calendar day"

    const val nothingElseThatDay = "Nothing else on the calendar for that day."

    const val calendarEventUntitled = "(No title)"

    const val couldNotOpenCalendarEvent = "Couldn’t open that event. Try your calendar app."

    const val orphanCalendarEventDeleted = "Calendar event deleted"

    const val orphanCalendarDeleteNeedWritePermission =
        "Calendar permission to change events is required to delete this row."

    const val orphanCalendarDeleteFailed =
        "Couldn’t delete that event. Open it in your calendar app or check account sync, then try again."

    const val deleteOrphanDeviceCalendarEvent = "Delete from calendar"

    const val deleteOrphanDeviceCalendarTitle = "Delete this calendar event?"

    /**
     * Joined with + like removeEventInCalendarHint; the trailing space after the first sentence
     * keeps the two sentences apart.
     */
    const val deleteOrphanDeviceCalendarMessage =
        "No client or quote in N78-Ops matches this calendar title anymore. " +
            "Deleting removes the event from your device calendar (for example Google Calendar). This cannot be undone."

    const val bufferBetweenJobsLabel = "Buffer between jobs"

    /**
     * A single dash used as a placeholder value, in contrast with the worded browseDayAllDay.
     */
    const val browseDayTimeUnset = "—"

    const val browseDayAllDay = "All day"

    const val dismissSheetFromQuoteSnackbar =
        "Tap any day on the calendar to open times again."

    const val schedulingLockedNonWork = "Scheduling isn’t available on non-work days."

    const val pastScheduleDateTitle = "Date in the past"

    /**
     * The confirm and cancel choices it describes line up with pastScheduleDateConfirm and the
     * dialog's cancel action.
     */
    const val pastScheduleDateBody =
        "That calendar day is before today. You can still save it for records or corrections—confirm if you meant to, or cancel to pick another day."

    const val pastScheduleDateConfirm = "Schedule anyway"

    const val repeatLabel = "Repeat"

    const val repeatNone = "None"

    const val repeatWeekly = "Weekly"

    const val repeatBiWeekly = "Every 2 weeks"

    const val repeatMonthly = "Monthly"

    /**
     * Adds the weekday to the plain repeatBiWeekly choice; weekday "Monday" gives "Every 2 weeks
     * on Monday".
     */
    fun repeatEveryTwoWeeksOn(weekday: String) = "Every 2 weeks on $weekday"

    /**
     * Both arguments are inserted as given, so the caller supplies the ordinal word; ordinal "2nd"
     * and weekday "Tuesday" give "Monthly on the 2nd Tuesday".
     */
    fun repeatMonthlyNthOn(ordinal: String, weekday: String) =
        "Monthly on the $ordinal $weekday"

    const val repeatCustom = "More repeat options..."

    const val repeatCustomTitle = "Repeat schedule"

    const val repeatCustomIntro =
        "Build patterns like every other Monday or the 2nd Tuesday of each month."

    const val repeatWeekdayLabel = "Weekday"

    const val repeatOrdinalLabel = "Which in the month"

    const val repeatEveryWeeksLabel = "Every (weeks)"

    const val repeatEveryMonthsLabel = "Every (months)"

    /**
     * RRULE refers to the iCalendar recurrence rule syntax, which the advanced repeat mode accepts
     * as raw text.
     */
    const val repeatAdvancedRruleLabel = "RRULE"

    const val repeatModeWeeklyOnDay = "Every N weeks on a weekday"

    const val repeatModeMonthlyNthDay = "Monthly on the nth weekday"

    const val repeatModeAdvanced = "Advanced RRULE"

    /**
     * The example reads as every two weeks on Monday, the same pattern the weekly-on-day mode
     * builds without raw syntax.
     */
    const val repeatAdvancedHint = "Example: FREQ=WEEKLY;INTERVAL=2;BYDAY=MO"

    const val legendPersonal = "Personal"

    const val legendLead = "Lead visit"

    const val legendJob = "Job"

    const val scheduleLeadThisDate = "Schedule site visit for lead"

    const val scheduleClientThisDate = "Schedule client for this day"

    const val legendNonWorkDay = "Non-work day"

    const val legendWorkDay = "Work day"

    const val legendUnavailable = "Unavailable"

    const val markDaysOffChip = "Mark days off"

    /**
     * Tells the user to switch the Mark days off mode off before booking again, which matches
     * markDaysOffChip.
     */
    const val markDaysOffHint =
        "Tap days on the calendar to block or unblock. Then turn this off to book jobs again."

    const val scheduleThisSlotButton = "Accept this slot"

    const val schedulePickQuote = "Quote for this visit"

    const val scheduleNoApprovedQuotes =
        "No approved quote is ready to schedule. Approve a quote on the quote screen first."

    /** Long-press → move job: bottom bar when a visit is scheduled. */
    const val removeScheduledJobMoveBanner = "Remove from schedule"

    /** Reversible in-app change for the focused move-job booking (not a device calendar delete). */
    const val removedFromSchedule = "Removed from schedule"

    /** Feedback when a job is already scheduled and the user long-presses Calendar. */
    const val jobAlreadyScheduledUseMove =
        "This job already has a scheduled day. Long-press it in the list below, then tap another day to move it."

    /** Feedback when a lead already has a site visit and the user long-presses Calendar. */
    const val leadVisitAlreadyScheduledUseMove =
        "This lead already has a visit date. Long-press the visit in the list below, then tap another day to move it."

    const val suggestedSlotTitle = "Suggested slot"

    const val suggestedSlotSubtitle =
        "First fit — change duration/trip or pick another day on the calendar behind this panel."

    const val tripLabel = "Trip each way"

    /** Short label for the button that moves to the next open slot that day (Rebook sheet). */
    const val nextSuggestionButtonTop = "Next"

    /**
     * Shown as the second line under nextSuggestionButtonTop, so together they read "Next
     * suggestion", the same words as moveJobNextSlot.
     */
    const val nextSuggestionButtonSub = "suggestion"

    const val moveJobNextSlot = "Next suggestion"

    /** "Next" starts filling the day; "Move to another day" is the explicit onward step after a full/no-room message. */
    const val moveJobMoveToAnotherDay = "Move to another day"

    const val moveJobFinishMove = "Finish move"

    const val moveJobNoSlotsThatDay =
        "No open slot on that day. Try another day or adjust scheduling settings."

    /**
     * Points the user to the button whose text is moveJobMoveToAnotherDay, quoting that label word
     * for word.
     */
    const val moveJobNoLaterSlotToday =
        "No later open slot today. Try Move to another day or adjust scheduling settings."

    const val moveJobNotScheduled = "This job is not on the schedule."

    const val jobArrivalReminderChannelName = "Job reminders"

    const val jobArrivalReminderChannelDescription =
        "Head-out reminders before scheduled jobs (prep, travel, and your arrival lead time)."

    const val jobArrivalReminderNotificationTitle = "Time to head out"

    /**
     * Builds the head-out notification body from the client name and quote id, adding the time
     * range only when it has visible text.
     */
    fun jobArrivalReminderNotificationBody(
        clientName: String,
        quoteId: String,
        timeRangeLabel: String?,
    ): String {
        // A null label, or one that is empty or only whitespace after trimming, turns into an
        // empty tail through orEmpty; otherwise the trimmed label follows a middle dot. For client
        // "Client", quote "104" and label " 9:00–11:00 ", the body is "Client · Quote #104 ·
        // 9:00–11:00"; with a null label it ends at "#104".
        val tail = timeRangeLabel?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { " · $it" }
            .orEmpty()
        return "$clientName · Quote #$quoteId$tail"
    }

    const val moveJobDone = "Done"
}
