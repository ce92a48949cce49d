package com.solsaza.logic

/**
 * Computes gross revenue from billable events and a fixed-rate tax buffer.
 */
class ProtoTaxEngine {
    private val taxRate = 0.25

    fun grossFromEvents(events: List<JobEventRecord>, quoteMap: Map<String, Double>): Double =
        events.sumOf { event -> quoteAmountForJobEvent(event, quoteMap) }

    fun calculateSummary(billableEvents: List<JobEventRecord>, quoteMap: Map<String, Double>): FinancialSummary {
        val gross = grossFromEvents(billableEvents, quoteMap)
        // The buffer is a flat 25% of gross and is reused as the quarterly estimate. For example,
        // gross 1000 gives buffer 250, net 750 and estimate 250.
        val buffer = gross * taxRate
        // gross, tax buffer, net, quarterly estimate
        return FinancialSummary(
            gross,
            buffer,
            gross - buffer,
            buffer
        )
    }
}
