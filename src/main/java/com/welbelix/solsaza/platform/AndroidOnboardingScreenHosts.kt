/*
 * Builds the Android onboarding hosts from the current composition context and environment,
 * turning platform features into the plain callbacks and flags that onboarding uses. The biometric
 * gate check and the biometric service are each remembered per activity. The whole hosts object is
 * rebuilt only when the context, environment, activity or gate issue changes.
 */
package com.welbelix.solsaza.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import com.welbelix.solsaza.BuildConfig
import com.solsaza.logic.BiometricGateIssue
import com.solsaza.logic.biometricGateIssueExplanation
import com.solsaza.platform.android.biometric.BiometricService
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.screens.DevOnboardingPrefillValues
import com.solsaza.ui.screens.OnboardingScreenHosts

@Composable
internal fun rememberAndroidOnboardingScreenHosts(): OnboardingScreenHosts {
    val context = LocalContext.current
    val env = LocalEnv.current
    // Biometrics need a FragmentActivity, so any other context yields null here and disables them
    // below.
    val activity = context as? FragmentActivity
    // A null result means the gate check found no issue, or that there was no activity to check.
    val gateIssue = remember(activity) {
        activity?.let { BiometricService.gateIssue(it) }
    }
    // This is keyed on activity, which is also a key of the outer remember, so the service
    // captured in the unlock lambda always matches the current activity.
    val biometricService = remember(activity) {
        activity?.let { BiometricService(it) }
    }
    return remember(context, env, activity, gateIssue) {
        OnboardingScreenHosts(
            showToast = env::showImportantToast,
            secureWindow = secureWindowEffectAndroid,
            biometricUnlock = { onResult ->
                biometricService?.authenticate(onResult) ?: onResult(false)
            },
            canUseDeviceBiometric = activity != null && gateIssue == null,
            // Without a FragmentActivity biometrics cannot run at all, so report an unknown issue.
            biometricGateIssueExplanation = gateIssue?.let(::biometricGateIssueExplanation)
                ?: if (activity == null) biometricGateIssueExplanation(BiometricGateIssue.UNKNOWN) else null,
            devOnboardingPrefill = if (BuildConfig.DEBUG && BuildConfig.ENABLE_STRESS_FIXTURES) {
                // Sample values are supplied only in debug builds that also enable stress
                // fixtures.
                DevOnboardingPrefillValues(
                    businessName = "Sample Trade Company",
                    ownerName = "Jordan Rivera",
                    phoneNanp = "5550100199",
                    email = "jordan.rivera@mail.example",
                    masterPassword = "CHANGE_ME",
                )
            } else {
                null
            },
            runAfterOnboardingComplete = {},
        )
    }
}
