package com.solsaza.logic

import com.solsaza.logic.manifest.SolsaZaManifest

class EventClassificationLogic {

    /**
     * Determines if a calendar event title should be excluded because it contains
     * one of the personal calendar keywords defined in the manifest's exclusion list.
     */
    fun isPersonalCalendarExclusion(eventTitle: String): Boolean {
        // Matching is a case-insensitive substring test, so a keyword also matches inside longer
        // words.
        val normalizedTitle = eventTitle.lowercase()

        return SolsaZaManifest.EXCLUSION_LIST.any { exclusionKeyword ->
            val cleanKeyword = exclusionKeyword.trim().lowercase()
            // Blank or whitespace-only entries are skipped, because every title contains the empty
            // string and one such entry would exclude all events.
            cleanKeyword.isNotEmpty() && normalizedTitle.contains(cleanKeyword)
        }
    }

    /**
     * Determines if an event is billable based on its title.
     * If it is an exclusion, it returns false. Everything else defaults to billable.
     */
    fun isBillable(eventTitle: String): Boolean {
        // An empty exclusion list makes every event billable.
        return !isPersonalCalendarExclusion(eventTitle)
    }
}
