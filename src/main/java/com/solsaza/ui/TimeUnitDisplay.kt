/*
 * Maps each TimeUnit constant to a short abbreviated label for display.
 */
package com.solsaza.ui

import com.solsaza.logic.TimeUnit

fun TimeUnit.displayLabel(): String = when (this) {
    TimeUnit.MINUTES -> "min"
    TimeUnit.HOURS -> "hr"
    TimeUnit.DAYS -> "day"
    TimeUnit.WEEKS -> "wk"
    TimeUnit.MONTHS -> "mo"
}
