/*
 * Clears the resource-warning dismissal once neither memory nor storage is low, so a later
 * shortage shows the warning again.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.MutableState

internal suspend fun resourceWarningDismissReset(
    memoryLow: MutableState<Boolean>,
    storageLow: MutableState<Boolean>,
    resourceWarningDismissed: MutableState<Boolean>,
) {
    if (!memoryLow.value && !storageLow.value) {
        resourceWarningDismissed.value = false
    }
}
