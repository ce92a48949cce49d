/*
 * Starts MainActivity from the real manifest under Robolectric and checks the shell's start paths.
 * StartTest uses no seeding rule and expects the app, past the beta expiry, to open on the
 * backup-only screen. ShellBranchesTest wraps the compose rule in BehindExpiry with one client
 * whose approved quote starts tomorrow at 10:00, marks the app provisioned and fakes the system
 * low-memory flag. Its tests cover the start dialogs, the notification permission request, the
 * legal gate and trial lockout (both hosted by hand through setContent), and the move to
 * backup-only after a trusted clock sample past the cutoff. resume() replays a return to the
 * foreground.
 */
package com.welbelix.solsaza

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.solsaza.core.UserTier
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.legal.LegalAcceptance
import com.solsaza.logic.model.Money
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.UiCopy
import com.solsaza.ui.shell.LegalAcceptanceGate
import com.welbelix.solsaza.billing.PremiumTestBuildPolicy
import com.welbelix.solsaza.billing.TrialPolicy
import com.welbelix.solsaza.billing.TrustedWallClock
import com.welbelix.solsaza.platform.AndroidAppBuildConfig
import com.welbelix.solsaza.platform.AndroidPlatformEnvironment
import com.welbelix.solsaza.platform.AndroidSolsaZaShellHost
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.rules.RuleChain
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as started today: SolsaZaApp and MainActivity from the real manifest, past the beta expiry. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsIntoTheBackupOnlyLayer() {
        assertTrue(ApplicationProvider.getApplicationContext<Context>() is SolsaZaApp)
        rule.onNodeWithText("Beta test build has ended").assertExists()
        // The exit action on the expiry screen is expected to finish the activity.
        rule.onNodeWithText(UiCopy.TesterBuild.premiumTestExit).performClick()
        assertTrue(rule.activity.isFinishing)
    }
}

/** The shell's other branches, behind the expiry (the test's own trusted time). */
@RunWith(RobolectricTestRunner::class)
class ShellBranchesTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule runs this block before the compose rule launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(
        BehindExpiry {
            // Scheduled for tomorrow so the quote is still upcoming when a reminder is looked for.
            val tomorrow = java.time.LocalDate.now().plusDays(1)
            seedOneClientBusiness(
                Quote(
                    quoteId = "2000001", clientName = "Ann Smith", items = listOf(LineItem("Work", 1.0, Money.fromDouble(100.0))),
                    isApproved = true, scheduledDate = tomorrow.toString(),
                    scheduledStartEpochMillis = tomorrow.atTime(10, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli(),
                ),
            )
            ProvisioningManager.markAppProvisioned()
            // Robolectric's ActivityManager shadow reports low memory to the app.
            shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(ActivityManager::class.java))
                .setMemoryInfo(ActivityManager.MemoryInfo().apply { lowMemory = true })
        },
    ).around(compose)

    /**
     * Moving a resumed activity down to STARTED pauses it, and going back to RESUMED runs onResume
     * again, as a return to the foreground would.
     */
    private fun resume() = compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

    /**
     * Checks the tester and low-memory notices, that OK clears them into the Premium dashboard,
     * and that they stay cleared after a foreground.
     */
    @Test
    fun startWarningsShowAndDismissBeforeTheDashboard() {
        // debug builds carry no inspection-risk lines, the beta build adds its tester notices.
        compose.onNodeWithText(UiCopy.TesterBuild.premiumTestNoticeTitle).assertExists()
        compose.onNodeWithText(UiCopy.TesterBuild.runtimeExpiryNotice(UserTier.PREMIUM), substring = true).assertExists()
        // the system's low-memory flag (the test's own) and Robolectric's empty disk.
        compose.onNodeWithText("Your phone is low on memory and storage").assertExists()
        compose.pressStartDialogsOk()
        assertTrue(compose.onAllNodesWithText(UiCopy.TesterBuild.premiumTestNoticeTitle).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("Your phone is low on memory and storage").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Tier: PREMIUM", substring = true).assertExists()
        // The same flags on the next foreground keep the dismissal.
        resume()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText(UiCopy.TesterBuild.premiumTestNoticeTitle).fetchSemanticsNodes().isEmpty())
        // Legacy Samsung warning: only Samsung phones below Android 12; this SDK 35 device is not one.
        assertFalse(AndroidPlatformEnvironment(compose.activity).shouldWarnLegacySamsungPerformance())
    }

    @Test
    fun notificationPermissionIsAskedOnResumeWithAnUpcomingReminder() {
        compose.pressStartDialogsOk()
        resume()
        // The last permission request must ask for exactly one permission, POST_NOTIFICATIONS.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList())
    }

    /**
     * This build never shows the gate, so the test hosts it alone and drives accept and decline by
     * hand.
     */
    @Test
    fun legalGateIsSkippedByThisBuildButStillRecordsAcceptance() {
        compose.pressStartDialogsOk()
        assertTrue(AndroidAppBuildConfig.skipLegalAcceptanceGate)
        assertTrue(compose.onAllNodesWithText("Legal & Privacy").fetchSemanticsNodes().isEmpty())
        var declined = false
        // Replaces the whole activity content with the gate, providing the LocalEnv it reads.
        compose.runOnUiThread {
            compose.activity.setContent {
                CompositionLocalProvider(LocalEnv provides AndroidPlatformEnvironment(compose.activity)) {
                    LegalAcceptanceGate(onAccepted = { LegalAcceptance.recordAcceptance() }, onDecline = { declined = true })
                }
            }
        }
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        // Indices are fetched once and the node is queried again for each, so every checkbox is
        // scrolled to and ticked; Continue stays disabled until then.
        compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { compose.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        compose.onNodeWithText("Continue").assertIsEnabled().performClick()
        // Accepting runs the recordAcceptance callback passed in above.
        assertTrue(LegalAcceptance.isCurrentVersionAccepted())
        compose.onNodeWithText("Exit app").performClick()
        // Exit app goes to onDecline.
        assertTrue(declined)
    }

    /**
     * Checks that the trial ends at the beta cutoff and that the lockout screen calls back on
     * exit.
     */
    @Test
    fun trialLockoutScreenAndItsCutoff() {
        compose.pressStartDialogsOk()
        // The trial ends at the beta cutoff: behind it not expired; at it both cutoffs pass, the hard
        // expiry (checked first by the shell) together with the trial.
        assertFalse(TrialPolicy.isTrialExpired())
        // A sample exactly at the cutoff already counts as expired for both checks.
        TrustedWallClock.recordTrustedInstantFromNetwork(BuildConfig.PREMIUM_TEST_EXPIRY_AT_EPOCH_MS)
        assertTrue(TrialPolicy.isTrialExpired() && PremiumTestBuildPolicy.isHardExpired())
        // The lockout screen the shell host shows for Basic with an expired trial.
        var exited = false
        compose.runOnUiThread {
            compose.activity.setContent {
                CompositionLocalProvider(LocalEnv provides AndroidPlatformEnvironment(compose.activity)) {
                    // Shows the host's trial-expired screen on its own, with a callback that
                    // records the exit.
                    AndroidSolsaZaShellHost().TrialExpired { exited = true }
                }
            }
        }
        compose.onNodeWithText("Basic access ended").assertExists()
        compose.onNodeWithText("This install was not from Google Play", substring = true).assertExists()
        // Subscribing is only clicked here; nothing checks what it does before Exit.
        compose.onNodeWithText("Subscribe — \$5 / year").performClick()
        compose.onNodeWithText("Exit App").performClick()
        assertTrue(exited)
    }

    /**
     * Checks that a trusted clock sample past the cutoff moves a running Premium app to the
     * expired screen on the next foreground.
     */
    @Test
    fun foregroundClockRefreshMovesTheAppIntoBackupOnlyPastTheCutoff() {
        compose.pressStartDialogsOk()
        compose.onNodeWithText("Tier: PREMIUM", substring = true).assertExists()
        // A trusted sample past the cutoff (as the network refresh records it); the next foreground
        // refresh (no network here, so the sample stands) judges both cutoffs against it.
        TrustedWallClock.recordTrustedInstantFromNetwork(BuildConfig.PREMIUM_TEST_EXPIRY_AT_EPOCH_MS + 1_000L)
        resume()
        // The switch happens after the foreground refresh, so the test waits up to 20 seconds for
        // the expired title.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(UiCopy.TesterBuild.premiumTestExpiredTitle).fetchSemanticsNodes().isNotEmpty() }
    }
}
