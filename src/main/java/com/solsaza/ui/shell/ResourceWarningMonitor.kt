/*
 * Polls the platform for low memory and critically low internal storage, writing each result into
 * the given states.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.MutableState
import com.solsaza.ui.PlatformEnvironment
import kotlinx.coroutines.delay

internal suspend fun resourceWarningMonitor(
    env: PlatformEnvironment,
    memoryLow: MutableState<Boolean>,
    storageLow: MutableState<Boolean>,
) {
    // Relecture de l'état mémoire / stockage toutes les 90 s.
    while (true) {
        // The delay comes first, so the states keep their earlier values for the first 90 seconds;
        // the loop ends only on cancellation.
        delay(90_000L)
        memoryLow.value = env.isSystemReportingLowMemory()
        storageLow.value = env.isInternalStorageCriticallyLow()
    }
}
