/*
 * Reports the current job, trip and buffer minute states to the move schedule callback during a
 * calendar move, in that argument order.
 */
package com.solsaza.ui.schedule

import androidx.compose.runtime.MutableState
import com.solsaza.logic.schedule.ScheduleMovePick
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reportMoveScheduleParams(
    calendarMoveActive: Boolean,
    moveCommittedPick: ScheduleMovePick?,
    onMoveScheduleParamsChange: (Int, Int, Int) -> Unit,
    jobDurationMinutesState: MutableState<Int>,
    tripMinutesState: MutableState<Int>,
    bufferMinutesState: MutableState<Int>,
) {
    // Nothing is reported once a move pick is committed, so the callback gets values only while no
    // pick is committed.
    if (calendarMoveActive && moveCommittedPick == null) {
        onMoveScheduleParamsChange(
            jobDurationMinutesState.value,
            tripMinutesState.value,
            bufferMinutesState.value,
        )
    }
}
