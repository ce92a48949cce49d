/*
 * Gates access behind a strong biometric or the device PIN, pattern or password, and reports the
 * outcome through a Boolean callback. The companion maps BiometricManager status codes onto
 * BiometricGateIssue values. Both the pre-check and the prompt's error handler turn those values
 * into user-facing text with biometricGateIssueExplanation, so the wording matches. authenticate
 * first picks an authenticator set, and shows a toast and returns false when none is usable.
 * Otherwise it builds a BiometricPrompt whose callbacks run on the activity's main executor. Every
 * failure path shows a toast before calling onResult(false).
 */
package com.solsaza.platform.android.biometric

import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.solsaza.logic.BiometricGateIssue
import com.solsaza.logic.biometricGateIssueExplanation

class BiometricService(private val activity: FragmentActivity) {

    companion object {
        /** Status / error code reported when no device PIN, pattern or password is set. */
        private const val ERROR_NO_DEVICE_CREDENTIAL = 14

        /**
         * The combined set of strong biometrics or device credential, used both for the gate check
         * and as the first choice when building the prompt.
         */
        private val gateAuthenticators: Int =
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL

        fun gateIssue(activity: FragmentActivity): BiometricGateIssue? {
            val bm = BiometricManager.from(activity)
            // Only BIOMETRIC_SUCCESS yields null, and any status not matched below maps to
            // UNKNOWN, so a non-null result is never success.
            return when (bm.canAuthenticate(gateAuthenticators)) {
                BiometricManager.BIOMETRIC_SUCCESS -> null
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricGateIssue.NONE_ENROLLED
                ERROR_NO_DEVICE_CREDENTIAL ->
                    BiometricGateIssue.NO_DEVICE_CREDENTIAL
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> BiometricGateIssue.NO_HARDWARE
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> BiometricGateIssue.HW_UNAVAILABLE
                BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ->
                    BiometricGateIssue.SECURITY_UPDATE_REQUIRED
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> BiometricGateIssue.UNSUPPORTED
                else -> BiometricGateIssue.UNKNOWN
            }
        }

        /**
         * Reflects only the combined set, so it returns false whenever that set fails even if
         * device credential alone succeeds, a case where authenticate would still open a
         * credential-only prompt through authenticatorsForPrompt.
         */
        fun canAuthenticate(activity: FragmentActivity): Boolean = gateIssue(activity) == null
    }

    /**
     * Runs the same combined-set check against the activity this service was built with.
     */
    fun currentGateIssue(): BiometricGateIssue? = gateIssue(activity)

    /**
     * Prefers BIOMETRIC_STRONG | DEVICE_CREDENTIAL; falls back to device credential only.
     */
    private fun authenticatorsForPrompt(bm: BiometricManager): Int? {
        val full = gateAuthenticators
        // Returns the first set that reports BIOMETRIC_SUCCESS, trying the combined set and then
        // device credential alone; null means neither is usable.
        if (bm.canAuthenticate(full) == BiometricManager.BIOMETRIC_SUCCESS) return full
        val deviceOnly = BiometricManager.Authenticators.DEVICE_CREDENTIAL
        if (bm.canAuthenticate(deviceOnly) == BiometricManager.BIOMETRIC_SUCCESS) return deviceOnly
        return null
    }

    fun authenticate(onResult: (Boolean) -> Unit) {
        // Uses the default vault title and subtitle.
        authenticate(
            title = "Identity Vault Access",
            subtitle = "Authenticate to view secure business keys",
            onResult = onResult,
        )
    }

    /**
     * Same [BiometricGateIssue] messaging with custom prompt copy.
     */
    fun authenticate(title: String, subtitle: String, onResult: (Boolean) -> Unit) {
        val bm = BiometricManager.from(activity)
        val allowedAuth = authenticatorsForPrompt(bm)
        if (allowedAuth == null) {
            // The issue comes from the combined set, not the device-only set; if that check
            // returns null, the generic fallback text is shown instead.
            val issue = gateIssue(activity)
            Toast.makeText(
                activity,
                if (issue != null) biometricGateIssueExplanation(issue)
                else "We couldn’t verify your identity. Try again.",
                Toast.LENGTH_LONG,
            ).show()
            onResult(false)
            return
        }

        // Callbacks are posted to the main executor, so the toasts and onResult run on the UI
        // thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onResult(true)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Cancel and negative-button errors get a neutral message. Hardware,
                    // enrollment and credential errors reuse the pre-check explanations, and both
                    // lockout codes share one wait-and-retry message.
                    val msg = when (errorCode) {
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        -> "Verification was canceled. Try again when you’re ready."
                        BiometricPrompt.ERROR_HW_UNAVAILABLE ->
                            biometricGateIssueExplanation(BiometricGateIssue.HW_UNAVAILABLE)
                        BiometricPrompt.ERROR_NO_BIOMETRICS ->
                            biometricGateIssueExplanation(BiometricGateIssue.NONE_ENROLLED)
                        // The same constant that canAuthenticate reports for a missing device
                        // credential is matched here as a prompt error code.
                        ERROR_NO_DEVICE_CREDENTIAL ->
                            biometricGateIssueExplanation(BiometricGateIssue.NO_DEVICE_CREDENTIAL)
                        BiometricPrompt.ERROR_HW_NOT_PRESENT ->
                            biometricGateIssueExplanation(BiometricGateIssue.NO_HARDWARE)
                        BiometricPrompt.ERROR_LOCKOUT,
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
                        ->
                            "Too many attempts. Wait a moment, then try again or use your device passcode."
                        else -> "We couldn’t verify your identity. Try again."
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                    onResult(false)
                }

                // Runs for a rejected biometric attempt and shows a short toast rather than a long
                // one.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(
                        activity,
                        "Not recognized. Try again or use your device passcode.",
                        Toast.LENGTH_SHORT,
                    ).show()
                    onResult(false)
                }
            },
        )

        // allowedAuth is non-null here because of the early return, so a device that only passes
        // the credential check gets a credential-only prompt.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(allowedAuth)
            .build()

        // Any exception thrown while showing the prompt is caught, so the caller still receives
        // onResult(false).
        try {
            biometricPrompt.authenticate(promptInfo)
        } catch (_: Exception) {
            Toast.makeText(
                activity,
                "Couldn’t open the sign-in screen. Try again or restart the app.",
                Toast.LENGTH_LONG,
            ).show()
            onResult(false)
        }
    }
}
