/*
 * Holds one job event's title, start time text and billable flag.
 */
package com.solsaza.logic

data class JobEventRecord(
    val title: String,
    val startTime: String,
    val isBillable: Boolean
)
