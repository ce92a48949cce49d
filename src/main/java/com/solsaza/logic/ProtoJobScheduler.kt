/*
 * Billable titles get a 120-minute reminder, and all others get 0.
 */
package com.solsaza.logic

class ProtoJobScheduler {
    fun getReminderMinutes(title: String, classification: UtilityRegistry): Int {
        return if (classification.isBillable(title)) 120 else 0
    }
}
