package com.solsaza.logic

/**
 * Quoted amount for a job event: looked up by title and start time first, then by title alone.
 */
fun quoteAmountForJobEvent(
    event: JobEventRecord,
    quoteMap: Map<String, Double>
): Double {
    // The NUL separator keeps the title and start time from running together. The title plus start
    // time key is checked before the title alone.
    val composite = "${event.title}\u0000${event.startTime}"
    return quoteMap[composite] ?: quoteMap[event.title] ?: 0.0
}
