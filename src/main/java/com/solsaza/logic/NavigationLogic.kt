/*
 * Builds a scheduling confirmation prompt naming the client and the date.
 */
package com.solsaza.logic

class NavigationLogic {
    fun getScheduleConfirmationMessage(clientName: String, dateString: String): String {
        return "CONFIRM: Schedule $clientName for $dateString?"
    }
}
