@file:JvmName("WorkScheduleTimeKt")

package com.solsaza.logic

import kotlin.Pair

/**
 * Effective work-day span (minutes from midnight).
 * If the end is not after the start, the span becomes eight hours from the start, capped at midnight.
 */
fun BusinessProfile.resolvedWorkDayWindowMinutes(): Pair<Int, Int> {
    val start = workDayStartMinutesFromMidnight.coerceIn(0, 24 * 60 - 1)
    var end = workDayEndMinutesFromMidnight.coerceIn(1, 24 * 60)
    if (end <= start) {
        // For example, start 1200 (20:00) gives end 1440, not 1680, so the window never passes
        // midnight.
        end = minOf(start + 8 * 60, 24 * 60)
        if (end <= start) {
            end = 24 * 60
        }
    }
    return start to end
}
