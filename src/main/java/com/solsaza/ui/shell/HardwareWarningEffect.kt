/*
 * Copies the environment's legacy-device performance check into a shared Compose state that
 * decides whether a hardware warning shows.
 */
package com.solsaza.ui.shell

import androidx.compose.runtime.MutableState
import com.solsaza.ui.PlatformEnvironment

internal class HardwareWarningEffect(
    private val env: PlatformEnvironment,
    private val showHardwareWarning: MutableState<Boolean>,
) {
    suspend fun execute() {
        showHardwareWarning.value = env.shouldWarnLegacySamsungPerformance()
    }
}
