package com.solsaza.logic

/** Why biometric / device credential cannot be used (for on-screen guidance). */
enum class BiometricGateIssue {
    NO_HARDWARE,
    HW_UNAVAILABLE,
    NONE_ENROLLED,
    /** No screen lock (PIN, pattern or password) is set on the device. */
    NO_DEVICE_CREDENTIAL,
    /** User must update the device / security provider before biometrics work. */
    SECURITY_UPDATE_REQUIRED,
    /** Device setup doesn't meet the required security level, or policy restricts it. */
    UNSUPPORTED,
    /**
     * Fallback when the cause cannot be determined; its explanation still offers the
     * master-password path.
     */
    UNKNOWN,
}
