/*
 * The states returned by CalendarPermissionHandler.checkPermissionStatus when checking calendar
 * access.
 */
package com.solsaza.logic.calendar

enum class CalendarPermissionStatus { GRANTED, DENIED, SHOW_RATIONALE }
