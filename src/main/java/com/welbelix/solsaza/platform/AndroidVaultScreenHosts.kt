package com.welbelix.solsaza.platform

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import com.solsaza.logic.BiometricGateIssue
import com.solsaza.logic.SecurityEngine
import com.solsaza.platform.android.biometric.BiometricService
import com.solsaza.ui.screens.VaultScreenHosts

@Composable
fun rememberAndroidVaultScreenHosts(): VaultScreenHosts {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Only a FragmentActivity can host the biometric prompt, so any other context leaves the
    // service null.
    val activity = context as? FragmentActivity
    val biometricService =
        remember(activity) {
            activity?.let { BiometricService(it) }
        }
    // This is null both when the service reports no gate issue and when there is no service at
    // all. A null value sets canUseDeviceBiometric to true only when a service is present, and
    // lockIssue then reads UNKNOWN.
    val gateIssue = remember(biometricService) { biometricService?.currentGateIssue() }
    val lockIssue = gateIssue ?: BiometricGateIssue.UNKNOWN
    // Configuration is one of the keys, so an orientation change rebuilds the hosts and
    // isLandscape reads the new value.
    return remember(
        context,
        configuration,
        biometricService,
        gateIssue,
        lockIssue,
    ) {
        VaultScreenHosts(
            secureWindow = vaultSecureWindowEffectAndroid,
            isLandscape = { configuration.orientation == Configuration.ORIENTATION_LANDSCAPE },
            canUseDeviceBiometric = biometricService != null && gateIssue == null,
            biometricGateIssue = lockIssue,
            biometricUnlock = { onResult ->
                val service = biometricService
                if (service != null) {
                    service.authenticate(onResult)
                } else {
                    // Without a biometric service, the unlock request reports failure immediately
                    // instead of waiting.
                    onResult(false)
                }
            },
            createSecurityEngine = {
                SecurityEngine()
            },
        )
    }
}
