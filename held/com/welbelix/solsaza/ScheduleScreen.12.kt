package com.welbelix.solsaza

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Read and write helpers that give the day detail inline section access to its Compose state
// holders: the pending in-app booking unschedule, job duration, trip and buffer minutes,
// suggestion index, recurrence rule, and the custom recurrence and job duration control flags.

private var MutableState<PendingInlineInAppUnschedule?>.pendingInAppBookingUnschedule: PendingInlineInAppUnschedule?
    get() = value
    set(value) {
        // The setter parameter shadows the holder's value, so this. is needed to write the state;
        // each write then triggers recomposition of its readers.
        this.value = value
    }

private var MutableState<Int>.jobDurationMinutes: Int
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Int>.tripMinutes: Int
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Int>.bufferMinutes: Int
    get() = value
    set(value) {
        this.value = value
    }

/**
 * MutableIntState keeps an unboxed Int in intValue. Unlike the private helpers here, this one is
 * internal and usable elsewhere in the module.
 */
internal var MutableIntState.suggestionIndex: Int
    get() = intValue
    set(value) {
        intValue = value
    }

private var MutableState<String>.recurrenceRule: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.showCustomRecurrenceDialog: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.showJobDurationControls: Boolean
    get() = value
    set(value) {
        this.value = value
    }
