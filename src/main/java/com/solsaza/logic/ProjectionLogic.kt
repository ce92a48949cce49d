/*
 * Projects year-end gross as year-to-date gross from the registry, divided by dayOfYear (floored
 * at 1), times 365; e.g. 10,000 by day 100 gives 36,500 gross and 9,125 tax at the flat 25%.
 */
package com.solsaza.logic

/**
 * Year-end revenue forecast (daily run-rate extrapolation).
 */
class ProjectionLogic(private val ytdRegistry: YTDReportRegistry) {

    fun getYearEndProjection(
        year: String,
        dayOfYear: Int,
        allYearEvents: List<CalendarEvent>
    ): YearEndEstimate {
        val ytd = ytdRegistry.getYTDSummary(year, allYearEvents)
        val daysElapsed = maxOf(1, dayOfYear)
        val dailyRate = ytd.grossRevenue.amountAsDouble / daysElapsed
        val totalProjectedGross = dailyRate * 365.0
        return YearEndEstimate(
            projectedGross = totalProjectedGross,
            projectedTax = totalProjectedGross * 0.25,
            velocity = dailyRate
        )
    }
}
