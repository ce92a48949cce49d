/*
 * Three restore outcomes: success or block carry a health report, and an error carries only a
 * message.
 */
package com.solsaza.logic.core

sealed class RestoreResult {
    data class Success(val report: HealthReport) : RestoreResult()
    data class Blocked(val report: HealthReport) : RestoreResult()
    data class Error(val message: String) : RestoreResult()
}
