/*
 * Defines time units by their length in minutes and converts a minute total into its largest unit
 * that divides it exactly.
 */
package com.solsaza.logic

enum class TimeUnit(val label: String, val minutes: Int) {
    MINUTES("Minute", 1),
    HOURS("Hour", 60),
    DAYS("Day", 1440),
    WEEKS("Week", 10080),
    MONTHS("Month", 43200);

    companion object {
        /** Largest unit that divides totalMinutes evenly. */
        fun bestFit(totalMinutes: Int): Pair<Int, TimeUnit> {
            if (totalMinutes == 0) return 0 to MINUTES
            // Tries MONTHS first, then down to MINUTES, so 1440 gives 1 DAYS and 90 gives 90
            // MINUTES.
            return TimeUnit.entries.reversed()
                .firstOrNull { totalMinutes % it.minutes == 0 }
                ?.let { (totalMinutes / it.minutes) to it }
                ?: (totalMinutes to MINUTES)
        }
    }
}
