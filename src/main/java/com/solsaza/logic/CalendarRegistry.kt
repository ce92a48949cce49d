package com.solsaza.logic

/**
 * The CalendarRegistry is responsible for taking raw CalendarEvent items and compiling them
 * into scheduled 'Appointments' mapped by Date (YYYY-MM-DD).
 */
class CalendarRegistry {

    private val classificationLogic = EventClassificationLogic()
    private val busyDates = mutableMapOf<String, MutableList<Appointment>>()

    /**
     * Wraps a description with the origin signature to establish 'Provenance'.
     */
    fun prepareDescription(userNotes: String, internalId: String): String {
        return wrapDescription(userNotes, internalId)
    }

    /**
     * Checks if the appointment data provided belongs to our internal managed entity sandbox.
     */
    fun isAppCreated(description: String?): Boolean {
        return verifyOrigin(description)
    }

    /**
     * Scans the incoming list of CalendarEvents from the provider.
     * Maps them by date and strips out excluded personal calendars.
     */
    fun parseEvents(events: List<CalendarEvent>) {
        // Each parse replaces all stored data, including entries added earlier through
        // addAppointment.
        busyDates.clear()
        events.forEach { event ->
            // Filter out private calendar events
            if (classificationLogic.isPersonalCalendarExclusion(event.title)) return@forEach
            
            // Extract YYYY-MM-DD safely
            if (event.startTime.length >= 10) {
                // The date key is the first 10 characters, e.g. "2024-05-03T09:00" gives
                // "2024-05-03". Start times shorter than 10 characters are skipped.
                val date = event.startTime.substring(0, 10)
                // A missing provider id is stored as an empty id.
                val newAp = Appointment(
                    id = event.id ?: "",
                    title = event.title,
                    startTime = event.startTime,
                    isFromApp = isAppCreated(event.description),
                    quoteId = event.quoteId
                )
                addAppointment(date, newAp)
            }
        }
    }

    fun addAppointment(date: String, appointment: Appointment) {
        val list = busyDates.getOrPut(date) { mutableListOf() }
        list.add(appointment)
    }

    fun isDateBusy(dateString: String): Boolean {
        return busyDates.containsKey(dateString)
    }

    /**
     * Evaluates if the day currently holds a billable job.
     */
    fun hasBillableJob(dateString: String): Boolean {
        val events = busyDates[dateString] ?: return false
        return events.any { classificationLogic.isBillable(it.title) }
    }

    fun getAppointmentsForDate(dateString: String): List<Appointment> {
        return busyDates[dateString] ?: emptyList()
    }

    fun getManagedEventsForDate(dateString: String): List<Appointment> {
        return busyDates[dateString]?.filter { it.isFromApp } ?: emptyList()
    }

    /** Removes the tiles matching both start time and title. */
    fun removeAppointment(dateString: String, startTime: String, title: String): Boolean {
        val list = busyDates[dateString] ?: return false
        val removed = list.removeAll { it.startTime == startTime && it.title == title }
        // Empty lists are dropped so that isDateBusy, which only checks for the key, reports the
        // day as free.
        if (list.isEmpty()) busyDates.remove(dateString)
        return removed
    }

    /**
     * Removes rows on this date that match an exact visit title.
     */
    fun removeAppointmentsForExactTitle(dateString: String, visitTitle: String): Boolean {
        val list = busyDates[dateString] ?: return false
        val removed = list.removeAll { it.title == visitTitle }
        if (list.isEmpty()) busyDates.remove(dateString)
        return removed
    }

    /**
     * Removes every visit row on this date tied to [quoteId], by quote id field, "(#id)" in the title,
     * or the quote id parsed from the job title.
     */
    fun removeAppointmentsForQuoteId(dateString: String, quoteId: String): Boolean {
        val q = quoteId.trim()
        // A blank id would make the needle "(#)" and could match unrelated titles, so nothing is
        // removed.
        if (q.isEmpty()) return false
        val list = busyDates[dateString] ?: return false
        val needle = "(#$q)"
        // A row is removed if any one of three checks matches: the quoteId field, "(#id)" in the
        // title, or the id parsed from the job title. Titles without a parsable id only match
        // through the first two.
        val removed = list.removeAll { ap ->
            ap.quoteId == q ||
                ap.title.contains(needle) ||
                JobScheduleRules.parseQuoteIdFromJobTitle(ap.title) == q
        }
        if (list.isEmpty()) busyDates.remove(dateString)
        return removed
    }

    fun getEventsForDate(dateString: String): List<String> {
        return busyDates[dateString]?.map { it.title } ?: emptyList()
    }

    companion object {
        /**
         * Appends the origin signature with the given id to the description.
         */
        fun wrapDescription(userNotes: String, uniqueId: String): String {
            // The text before "[ID:" must stay identical to the string verifyOrigin searches for.
            return "$userNotes\n\n---\nOrigin: SolsaZa [IND_MANAGED_ENTITY][ID:$uniqueId]"
        }

        /**
         * Checks if the appointment data provided belongs to our internal managed entity sandbox.
         * This uses the Registry Tag 'SolsaZa [IND_MANAGED_ENTITY]' or the legacy app identifier tag.
         */
        fun verifyOrigin(description: String?): Boolean {
            if (description == null) return false
            // Matches the signature written by wrapDescription without its "[ID:...]" suffix, so
            // changing that text means events already tagged are no longer recognised.
            return description.contains("Origin: SolsaZa [IND_MANAGED_ENTITY]") || 
                   description.contains(CalendarConstants.LEGACY_APP_IDENTIFIER_TAG)
        }
    }
}
