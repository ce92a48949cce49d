/*
 * Outcomes of applying a job move: success, a past date carrying its commit, or failure.
 */
package com.solsaza.logic.schedule

sealed class ScheduleMoveApplyResult {
    data object Success : ScheduleMoveApplyResult()
    data class PastDate(val commit: SchedulePastDateCommit.MoveJob) : ScheduleMoveApplyResult()
    data object Failed : ScheduleMoveApplyResult()
}
