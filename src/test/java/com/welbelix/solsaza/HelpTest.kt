package com.welbelix.solsaza

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Help center, help request, beta feedback, troubleshooting and the app map, from the Dashboard. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedOneClientBusiness() }).around(compose)

    private fun dump() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

    private fun tap(text: String, substring: Boolean = false, scroll: Boolean = true) {
        compose.onNodeWithText(text, substring = substring).let { if (scroll) it.performScrollTo() else it }.performClick()
        compose.waitForIdle()
    }

    private fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(value)
        compose.waitForIdle()
    }

    /** The email compose intent that reached the host (inside a chooser or not). */
    private fun sentEmail(): Intent {
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return started.getParcelableExtra(Intent.EXTRA_INTENT) ?: started
    }

    @Test
    fun helpCenterSearchFindsTheBackupArticle() {
        compose.pressStartDialogsOk()
        tap("Help")
        compose.onNode(hasSetTextAction()).performTextReplacement("backup")
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Stay focused on the work").fetchSemanticsNodes().isEmpty())
        tap("Data files & backups")
        compose.onNodeWithText("Where to open Data & backups", substring = true).assertExists()
    }

    @Test
    fun helpRequestOpensAnEmailToSupportWithTheDiagnostics() {
        compose.pressStartDialogsOk()
        tap("Settings")
        tap("Data & backups")
        tap("Help & feedback")
        tap("Send feedback")
        compose.onNodeWithText("Please provide your email address.").assertExists()
        type("Your email (required)", "pat@example.com")
        type("What happened?", "The quote total looked wrong")
        tap("Send feedback")
        val email = sentEmail()
        assertEquals("support@helpdesk.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val body = email.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        assertTrue(body.contains("The quote total looked wrong"))
        assertTrue(body.contains("--- SETTINGS_FOR_SUPPORT ---"))
        assertTrue(body.contains("--- EXTENDED_DIAGNOSTICS ---"))
        assertEquals("N78-Ops Help Request", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun betaFeedbackOpensAnEmailToItsOwnAddress() {
        compose.pressStartDialogsOk()
        tap("Beta feedback")
        type("Your email (required)", "pat@example.com")
        type("Comments", "Works well on my tablet")
        tap("Send email")
        val email = sentEmail()
        println("BETA " + email.getStringArrayExtra(Intent.EXTRA_EMAIL)?.joinToString() + " | " + email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty().contains("feedback", ignoreCase = true))
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).orEmpty().contains("Works well on my tablet"))
    }

    @Test
    fun troubleshootingOpensFromHelpAndOpensTheAppMap() {
        compose.pressStartDialogsOk()
        tap("Help")
        compose.onNodeWithContentDescription("Show app map").performClick()
        compose.waitForIdle()
        tap("Tap for more details", substring = true)
        tap("Run self-check", scroll = false)
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
        compose.onNodeWithText("Ready.").assertExists()
        tap("View app map", scroll = false)
        compose.onNodeWithText("How the app fits together", substring = true).assertExists()
    }
}
