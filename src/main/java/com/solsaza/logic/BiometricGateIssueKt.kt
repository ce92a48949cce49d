/*
 * Maps each BiometricGateIssue to a fixed, user-facing guidance paragraph. Because the when is an
 * expression over the enum, adding a new constant without a branch will not compile. Every branch
 * offers a master password as the fallback. Five of the branches spell out the rule of at least 8
 * characters with uppercase, lowercase, a number and a symbol. The @file:JvmName line fixes the
 * class name that Java callers see.
 */
@file:JvmName("BiometricGateIssueKt")

package com.solsaza.logic

/** Plain-language guidance when the required biometric / device-security gate cannot be met. */
fun biometricGateIssueExplanation(issue: BiometricGateIssue): String = when (issue) {
    // Mentions checking Settings → Security in case the sensor is disabled.
    BiometricGateIssue.NO_HARDWARE ->
        "This phone doesn’t report a fingerprint reader or face unlock that meets the app’s security level, or the sensor isn’t available to apps. " +
            "What to do: set a master password of at least 8 characters, including uppercase, lowercase, a number, and a symbol below (you’ll need it for backups). " +
            "If you expected biometrics, check Settings → Security for updates or a disabled sensor."
    // The only branch that suggests a retry, because the hardware state may be temporary.
    BiometricGateIssue.HW_UNAVAILABLE ->
        "Biometric or secure hardware isn’t available right now (it may be busy, starting up, or in an error state). " +
            "What to do: wait a moment, restart the phone, then try setup again. You can continue by setting a master password of at least 8 characters, including uppercase, lowercase, a number, and a symbol below."
    // Here the fallback is only called a "strong" master password; the length and character rule
    // is not spelled out.
    BiometricGateIssue.NONE_ENROLLED ->
        "No fingerprint or face unlock is enrolled on this device. " +
            "What to do: open Settings → Security (or Security & privacy), enroll a fingerprint or face, and make sure a screen lock (PIN, pattern, or password) is turned on. " +
            "Then return here—or set a strong master password below."
    // Names the Settings path for adding a screen lock.
    BiometricGateIssue.NO_DEVICE_CREDENTIAL ->
        "There’s no screen lock set—this app needs a PIN, pattern, or password on the device (in addition to optional biometrics). " +
            "What to do: open Settings → Security → Screen lock, choose PIN, pattern, or password, finish setup, then return here. " +
            "Or continue with a master password of at least 8 characters, including uppercase, lowercase, a number, and a symbol below."
    // This fallback also says only "strong", with no stated rule.
    BiometricGateIssue.SECURITY_UPDATE_REQUIRED ->
        "The system needs a security update before fingerprint, face, or lock-screen verification can be used. " +
            "What to do: open Settings → System → System update (or Software update), install pending updates, restart if asked, then try again. " +
            "You can still continue by setting a strong master password below."
    // Adds a note about work-profile admin restrictions.
    BiometricGateIssue.UNSUPPORTED ->
        "This device’s biometrics or lock-screen setup doesn’t meet the strong security requirement this app uses (or your organization has restricted it). " +
            "What to do: set a master password of at least 8 characters, including uppercase, lowercase, a number, and a symbol below for backups and restore. " +
            "If you use a work profile, ask your admin whether biometric unlock is allowed."
    // Catch-all case that suggests a restart before checking the settings.
    BiometricGateIssue.UNKNOWN ->
        "We couldn’t confirm fingerprint, face, or screen-lock verification on this phone. " +
            "What to do: set a master password of at least 8 characters, including uppercase, lowercase, a number, and a symbol below. " +
            "If you believe the device supports it, restart once, then open Settings → Security and confirm screen lock and biometrics are set up."
}
