package com.solsaza.logic.schedule

import com.solsaza.logic.EventClassificationLogic

/** Same keyword list as `EventClassificationLogic` for skipping personal calendar entries. */
object ScheduleCalendarTitleFilter {
    /**
     * One instance serves every call and is created on first access to this object.
     */
    private val exclusion = EventClassificationLogic()

    fun isPersonalExclusion(title: String): Boolean =
        exclusion.isPersonalCalendarExclusion(title)
}
