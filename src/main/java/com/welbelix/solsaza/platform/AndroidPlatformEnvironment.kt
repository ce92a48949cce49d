/*
 * Adapts the shared PlatformEnvironment contract to Android by routing each call to something
 * bound to the activity: intents for web, phone and email, the app message bridge or a Toast for
 * messages, AlertDialog for dialogs, BiometricService and VaultSecurity for authentication, and
 * the application's BillingManager for tier state and purchase flows. Billing reads go through the
 * app getter each time, so they use whichever manager the application holds at that moment.
 * Test-build expiry checks pair PremiumTestBuildPolicy with a network wall-clock refresh run on
 * the IO dispatcher. Foreground observation registers a lifecycle observer and returns a closure
 * the caller must invoke to unregister it.
 */
package com.welbelix.solsaza.platform

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.welbelix.solsaza.SolsaZaApp
import com.welbelix.solsaza.ResourceChecks
import com.welbelix.solsaza.launchTextExportShare
import com.welbelix.solsaza.billing.BillingManager
import com.welbelix.solsaza.billing.BuildAssumedTier
import com.welbelix.solsaza.billing.PremiumTestBuildPolicy
import com.welbelix.solsaza.billing.TrialPolicy
import com.welbelix.solsaza.billing.TrustedNetworkWallClockRefresh
import com.welbelix.solsaza.security.RuntimeSecurityChecks
import com.welbelix.solsaza.security.isInstalledFromGooglePlay
import com.solsaza.ui.BillingPlatformAccess
import com.solsaza.ui.SolsaZaAppMessageBridge
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.platform.android.biometric.BiometricService
import com.solsaza.security.VaultSecurity
import com.solsaza.ui.ThemeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Android implementation of [PlatformEnvironment], bound to [activity]. */
class AndroidPlatformEnvironment(
    private val activity: AppCompatActivity,
) : PlatformEnvironment {

    /**
     * Re-read on each access; the cast throws if the application is not SolsaZaApp.
     */
    private val app
        get() = activity.application as SolsaZaApp

    override val appBuild = AndroidAppBuildConfig

    override val billing: BillingPlatformAccess =
        object : BillingPlatformAccess {
            // Both members are getters, so each read goes through app.billingManager at that
            // moment rather than using a value captured when this object was built.
            override val tierState get() = app.billingManager.tierState
            override val purchaseQueryFinished get() = app.billingManager.purchaseQueryFinished

            override fun tierAutoPremiumByBuildPolicy(): Boolean =
                BillingManager.tierAutoPremiumByBuildPolicy()

            override fun applyFactoryResetTier() {
                app.billingManager.applyFactoryResetTier()
            }
        }

    override fun openWebUrl(url: String) {
        // Any failure from startActivity, such as no app handling the URL, is swallowed, so the
        // call then has no visible effect.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
        }
    }

    override fun showToast(message: String, durationMs: Long) {
        // A registered bridge handler takes over completely, and no Toast is shown in that case.
        if (SolsaZaAppMessageBridge.showMessage != null) {
            SolsaZaAppMessageBridge.show(message, durationMs)
            return
        }
        // Toast offers only two lengths, so one is picked: 3000 ms with a 60-character message
        // gives LENGTH_LONG because of the length, while 3000 ms with 20 characters gives
        // LENGTH_SHORT.
        val duration =
            if (durationMs > 4000L || message.length > 48) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        Toast.makeText(activity, message, duration).show()
    }

    override fun showErrorDialog(title: String, message: String) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton("OK", null).show()
    }

    /**
     * Info dialogs reuse the error layout: a title, a message and one OK button that only
     * dismisses.
     */
    override fun showInfoDialog(title: String, message: String) = showErrorDialog(title, message)

    override fun isBiometricAvailable(): Boolean = BiometricService.canAuthenticate(activity)

    /**
     * The CharArray is copied into a String before it is validated against the backup password.
     */
    override fun authenticateWithMasterPassword(password: CharArray): Boolean =
        VaultSecurity.validateBackupPassword(String(password))

    override fun authenticate(title: String, subtitle: String, onAuthenticated: () -> Unit) {
        // onAuthenticated runs only on success, so a failed or cancelled prompt ends without any
        // callback.
        BiometricService(activity).authenticate(title, subtitle) { ok -> if (ok) onAuthenticated() }
    }

    override fun dialPhoneNumber(phone: String) = com.welbelix.solsaza.AppDialer(activity).dial(phone)

    override fun openEmailClient(email: String) { com.welbelix.solsaza.CommHubService(activity).emailClient(email) }

    override fun shareTextFile(fileName: String, content: String, title: String) {
        launchTextExportShare(activity, fileName, content, title)
    }

    override fun triggerAppReview() {}

    override fun launchProUpgrade() =
        app.billingManager.launchBillingFlow(activity, "p9_pro_upgrade")

    override fun launchPremiumUpgrade() =
        app.billingManager.launchBillingFlow(activity, "p9_premium_upgrade")

    override fun isSystemReportingLowMemory() = ResourceChecks.isSystemReportingLowMemory(activity)
    override fun isInternalStorageCriticallyLow() = ResourceChecks.isInternalStorageCriticallyLow(activity)

    override fun activeRuntimeSecurityRiskMessages(): List<String> {
        val product = RuntimeSecurityChecks.activeRiskMessages(activity)
        val tester = PremiumTestBuildPolicy.activeTesterWarnings()
        // Product risk messages come first, and tester warnings are appended after them only when
        // there are any.
        return if (tester.isEmpty()) product else product + tester
    }

    override fun isPremiumTestBuildHardExpired() = PremiumTestBuildPolicy.isHardExpired()

    override suspend fun syncPremiumTestTrustedWallClockForCutoff() {
        // The network refresh is skipped only when this is not a premium test build and the tier
        // is sealed without Play. Otherwise the blocking fetch runs on IO so the calling
        // coroutine's thread is not held.
        if (!com.welbelix.solsaza.BuildConfig.PREMIUM_TEST_BUILD &&
            BuildAssumedTier.tierSealedWithoutPlay()
        ) {
            return
        }
        withContext(Dispatchers.IO) {
            TrustedNetworkWallClockRefresh.blockingFetchAndRecord(8000)
        }
    }

    /**
     * Polling happens only in premium test builds and stops once hard expiry has been reached.
     */
    override fun shouldPollPremiumTestHardExpiry() =
        com.welbelix.solsaza.BuildConfig.PREMIUM_TEST_BUILD && !PremiumTestBuildPolicy.isHardExpired()

    override fun observeAppForeground(onForeground: () -> Unit): () -> Unit {
        // Only ON_RESUME fires the callback. If the activity is already resumed, the lifecycle
        // replays events to a new observer, so onForeground can run right away on registration.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) onForeground()
        }
        activity.lifecycle.addObserver(observer)
        return { activity.lifecycle.removeObserver(observer) }
    }

    override fun isTrialExpired() = TrialPolicy.isTrialExpired()

    override fun isGooglePlayInstall() = isInstalledFromGooglePlay(activity)

    /**
     * True only for Samsung devices below Android 12 (API level S).
     */
    override fun shouldWarnLegacySamsungPerformance() =
        Build.MANUFACTURER.equals("samsung", ignoreCase = true) &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    override val deviceModelLabel: String get() = Build.MODEL

    override fun onFactoryResetPresentation() {
        ThemeManager.initialize()
    }
}
