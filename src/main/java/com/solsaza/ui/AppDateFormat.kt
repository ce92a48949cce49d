package com.solsaza.ui

import com.solsaza.core.OpsDates
import com.solsaza.core.PlatformDateTimeFormat
import com.solsaza.logic.DateDisplayStyle
import kotlinx.datetime.LocalDate

/** Fachada única UI/datos sobre [PlatformDateTimeFormat]. */
object AppDateFormat {
    /** Fecha de calendario → etiqueta según el ajuste del usuario. */
    fun formatLocalDate(date: LocalDate, style: DateDisplayStyle): String =
        PlatformDateTimeFormat.formatLocalDate(date, style)

    /** Permissive display of stored calendar ISO `yyyy-MM-dd`. */
    fun formatStoredIsoDateForDisplay(stored: String, style: DateDisplayStyle): String =
        PlatformDateTimeFormat.formatStoredIsoDateForDisplay(stored, style)

    /** Epoch ms en la zona del **dispositivo** → fecha de calendario local. */
    fun formatMillis(millis: Long, style: DateDisplayStyle): String =
        PlatformDateTimeFormat.formatEpochMillisForDisplay(millis, style, OpsDates.systemTimeZone())

    /**
     * The stored day comes from the device zone at call time, so after a zone change the same
     * moment can store a different date.
     */
    fun todayIsoForStorage(): String =
        PlatformDateTimeFormat.todayIsoForStorage(OpsDates.systemTimeZone())

    /**
     * Converted in the device zone like formatMillis, so an instant near midnight can store a
     * different day depending on that zone.
     */
    fun formatEpochMillisForStorage(millis: Long): String =
        PlatformDateTimeFormat.formatEpochMillisForStorage(millis, OpsDates.systemTimeZone())
}
