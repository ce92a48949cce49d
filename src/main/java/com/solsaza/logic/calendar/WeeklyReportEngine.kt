package com.solsaza.logic.calendar

import kotlin.time.Clock

/**
 * Read-only weekly forward scan. Aggregates alerts; never mutates calendar data
 * or triggers destructive conflict resolution.
 */
object WeeklyReportEngine {

    /** Lookahead window for forward-looking scans (read-only indicators). */
    private const val WEEK_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * Zero-length or inverted events are treated as lasting 1 ms, so they still fall inside the
     * window and can overlap.
     */
    private fun effectiveEnd(a: IndAppointment): Long = maxOf(a.endTime, a.startTime + 1L)

    /**
     * Half-open intervals: an event ending exactly when another starts does not overlap it.
     */
    private fun intervalsOverlap(aStart: Long, aEnd: Long, bStart: Long, bEnd: Long): Boolean =
        aStart < bEnd && aEnd > bStart

    /**
     * A blank systemId falls back to start, end and title, so identical unsynced copies share one
     * identity and never conflict with each other.
     */
    private fun eventIdentity(e: IndAppointment): String =
        e.systemId.trim().ifEmpty {
            "${e.startTime}\u0000${e.endTime}\u0000${e.title}"
        }

    private fun stablePairKey(a: IndAppointment, b: IndAppointment): String {
        val x = eventIdentity(a)
        val y = eventIdentity(b)
        // Ordering the two identities gives A-B and B-A the same key.
        return if (x <= y) "$x\u0000$y" else "$y\u0000$x"
    }

    /**
     * Every **internal** (business) appointment inside the rolling [now, now+7d) window must not
     * overlap any other event in the same window. Conflicts are reported as [ConflictAlert]s;
     * nothing is cancelled or moved here.
     */
    fun scanUpcomingWeek(allEvents: List<IndAppointment>): List<ConflictAlert> {
        val now = Clock.System.now().toEpochMilliseconds()
        val windowEnd = now + WEEK_MS
        val upcomingEvents = allEvents.filter { e ->
            e.startTime < windowEnd && effectiveEnd(e) > now
        }
        val businessEvents = upcomingEvents.filter { it.isInternal }
        val alerts = mutableListOf<ConflictAlert>()
        for (biz in businessEvents) {
            val bizEnd = effectiveEnd(biz)
            val overlaps = upcomingEvents.filter { other ->
                eventIdentity(other) != eventIdentity(biz) &&
                        intervalsOverlap(biz.startTime, bizEnd, other.startTime, effectiveEnd(other))
            }
            for (blocker in overlaps) {
                alerts.add(
                    ConflictAlert(
                        businessEvent = biz,
                        blockingEvent = blocker,
                        severity = if (blocker.isInternal) ConflictSeverity.CRITICAL else ConflictSeverity.WARNING,
                    )
                )
            }
        }
        // Two overlapping internal events produce both (A,B) and (B,A); the order-free pair key
        // keeps only the first.
        return alerts.distinctBy { stablePairKey(it.businessEvent, it.blockingEvent) }
    }

}
