package com.solsaza.logic.calendar

import com.solsaza.logic.CalendarEvent

/**
 * Default calendar seed for [year]; currently empty.
 */
fun indDefaultScheduleSeed(year: Int): List<CalendarEvent> = emptyList()
