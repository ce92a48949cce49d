package com.solsaza.ui

interface PlatformEnvironment {
    /** Default [showToast] duration is 4s; this uses a longer explicit duration. */
    fun showImportantToast(message: String) {
        // 10_000 ms is two and a half times the 4000 ms default of showToast, passed explicitly so
        // changing that default leaves important toasts as they are.
        showToast(message, durationMs = 10_000L)
    }

    /** How long a text field waits after the last edit before it reports the value. */
    val textFieldDebounceMs: Long get() = 300L

    /** Whether the premium/test build has passed its hard expiry; false by default. */
    fun isPremiumTestBuildHardExpired(): Boolean = false

    /** When true, the app must poll trusted time while hard expiry may apply; false by default. */
    fun shouldPollPremiumTestHardExpiry(): Boolean = false

    /** Syncs trusted wall-clock time for the premium/test cutoff. Safe no-op by default. */
    suspend fun syncPremiumTestTrustedWallClockForCutoff() {}

    /** Whether the launch trial gate should show a paywall. */
    fun isTrialExpired(): Boolean

    /** Messages for currently detected runtime security risks. */
    fun activeRuntimeSecurityRiskMessages(): List<String>

    fun shouldWarnLegacySamsungPerformance(): Boolean

    val deviceModelLabel: String

    /** True when running a Google Play Store install. */
    fun isGooglePlayInstall(): Boolean

    val appBuild: AppBuildConfig

    fun openWebUrl(url: String)

    val billing: BillingPlatformAccess

    fun launchProUpgrade()
    fun launchPremiumUpgrade()
    
    /**
     * Implementations see the 4000 ms default only when callers omit durationMs;
     * showImportantToast always passes its own value.
     */
    fun showToast(message: String, durationMs: Long = 4000)
    fun showErrorDialog(title: String, message: String)
    fun showInfoDialog(title: String, message: String)

    /** Whether device biometrics or the device credential can confirm the user. */
    fun isBiometricAvailable(): Boolean

    /** Checks [password] against the stored master password. */
    fun authenticateWithMasterPassword(password: CharArray): Boolean

    /** Asks for device biometrics or the device credential; [onAuthenticated] runs on success. */
    fun authenticate(title: String, subtitle: String, onAuthenticated: () -> Unit)
    fun triggerAppReview()
    
    /**
     * Invokes [onForeground] each time the host returns to the foreground.
     * Returns a function that stops observing.
     */
    fun observeAppForeground(onForeground: () -> Unit): () -> Unit

    /** Called right as a factory reset is triggered, so the platform layer can dismiss blocking UI. */
    fun onFactoryResetPresentation()

    fun openEmailClient(email: String)

    fun isInternalStorageCriticallyLow(): Boolean
    /** Whether the system reports critically low memory. */
    fun isSystemReportingLowMemory(): Boolean
    fun dialPhoneNumber(phone: String)

    /** Save text to a file and open the platform share / document UI. */
    fun shareTextFile(fileName: String, content: String, title: String)
}
