/*
 * Walks the help and support features from the dashboard, with a one-client business seeded behind
 * the expiry rule: help search and articles, the help request and beta feedback emails, the
 * troubleshooting checks and the stress fixture tools. tap finds a node by its text, scrolls to it
 * unless told not to, and clicks it; type replaces the text of the editable field whose text
 * contains a label. sentEmail unwraps the email compose intent from a chooser. Work whose result
 * can appear after a tap is awaited with waitForToast and waitForLine, which poll for up to 60 and
 * 10 seconds.
 */
package com.welbelix.solsaza

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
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
import java.io.File
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Help center, help request, beta feedback, troubleshooting, the app map and the stress fixtures, from the Dashboard. */
@RunWith(RobolectricTestRunner::class)
class HelpTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedOneClientBusiness() }).around(compose)

    private fun dump() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

    /**
     * Callers pass scroll = false for the troubleshooting and data-manager buttons, whose taps
     * skip performScrollTo.
     */
    private fun tap(text: String, substring: Boolean = false, scroll: Boolean = true) {
        compose.onNodeWithText(text, substring = substring).let { if (scroll) it.performScrollTo() else it }.performClick()
        compose.waitForIdle()
    }

    /**
     * The label is matched as a substring of the field's semantics text, so "Search" finds the
     * search box by its label.
     */
    private fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(value)
        compose.waitForIdle()
    }

    /** The email compose intent that reached the host (inside a chooser or not). */
    private fun sentEmail(): Intent {
        // nextStartedActivity removes the intent it returns, so each call yields the next email
        // that was sent.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // A chooser carries the real intent in EXTRA_INTENT; without one, the started intent
        // itself is the email.
        return started.getParcelableExtra(Intent.EXTRA_INTENT) ?: started
    }

    @Test
    fun helpCenterSearchFindsTheBackupArticle() {
        compose.pressStartDialogsOk()
        tap("Help")
        // onNode needs exactly one editable field, which is the help search box.
        compose.onNode(hasSetTextAction()).performTextReplacement("backup")
        compose.waitForIdle()
        // An article that does not match "backup" must drop out of the results.
        assertTrue(compose.onAllNodesWithText("Stay focused on the work").fetchSemanticsNodes().isEmpty())
        tap("Data files & backups")
        compose.onNodeWithText("Where to open Data & backups", substring = true).assertExists()
    }

    @Test
    fun helpArticleShowsItsDiagram() {
        compose.pressStartDialogsOk()
        tap("Help")
        compose.onNode(hasSetTextAction()).performTextReplacement("status")
        compose.waitForIdle()
        tap("Quote status & colors")
        compose.onNodeWithText("N78-Ops Quote Lifecycle").assertExists()
    }

    @Test
    fun helpRequestOpensAnEmailToSupportWithTheDiagnostics() {
        compose.pressStartDialogsOk()
        tap("Settings")
        tap("Data & backups")
        tap("Help & feedback")
        tap("Send feedback")
        // Sending without an email address shows the prompt and sends nothing.
        compose.onNodeWithText("Please provide your email address.").assertExists()
        type("Your email (required)", "pat@example.com")
        // An empty message still goes out: each section reads "(not provided)", no additional details.
        tap("Send feedback")
        val blank = sentEmail().getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        // Each empty section reads "(not provided)", and the additional-details section is left
        // out entirely.
        assertTrue(blank.contains("--- WHAT_HAPPENED ---\n(not provided)\n") && !blank.contains("--- ADDITIONAL_DETAILS ---"))
        type("What happened?", "The quote total looked wrong")
        tap("Send feedback")
        val email = sentEmail()
        // A help request goes to a single support address.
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
        // Beta feedback goes to its own address, not the help desk.
        assertEquals("beta-feedback@support-desk.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Beta2 feedback", email.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = email.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        assertTrue(body.contains("--- COMMENT ---\nWorks well on my tablet"))
        assertTrue(body.contains("--- SETTINGS_FOR_SUPPORT ---"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun troubleshootingRunsItsChecksAndOpensTheAppMap() {
        compose.pressStartDialogsOk()
        tap("Help")
        compose.onNodeWithContentDescription("Show app map").performClick()
        compose.waitForIdle()
        tap("Tap for more details", substring = true)
        // The log box gets the height the actions card leaves (on Robolectric's default small screen, one line).
        tap("Run self-check", scroll = false)
        // The self-check output is polled for rather than read at once, since a line may appear
        // after the tap returns.
        waitForLine("> App Setup: OK — Core Registry Active")
        // The one quote of the seeded business is the quote that was audited.
        compose.onNodeWithText("> Financial Logic: OK — 1 Quotes Audited: OK").assertExists()
        tap("Log security check details", scroll = false)
        // The tier line must appear in exactly two nodes.
        assertEquals(2, compose.onAllNodesWithText("> Premium tier beta test build (beta sideload)", substring = true).fetchSemanticsNodes().size)
        // Debug build: the sample export logs its counts and passes them on to the app's message bar.
        tap("Export all samples (stress data)", scroll = false)
        // The counts match the seed: one client, one quote and no expenses.
        waitForLine("> Samples built: 1 clients, 1 quotes, 0 expenses")
        // The same counts must also reach the message bar outside the log.
        compose.onNodeWithText("Samples built: 1 clients, 1 quotes, 0 expenses").assertExists()
        tap("View app map", scroll = false)
        compose.onNodeWithText("How the app fits together", substring = true).assertExists()
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun stressFixturesInjectWipeAndWriteSamples() {
        compose.pressStartDialogsOk()
        tap("Settings")
        tap("Data & backups")
        compose.onAllNodes(hasText("Data & files") and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        tap("Inject stress test fixtures", scroll = false)
        waitForToast("Loaded 300 clients with stress fixtures.")
        // Besides the 300 clients, the fixtures bring 390 quotes and 600 expenses.
        compose.onNodeWithText("Included with this choice: 390 quotes · 600 expenses").assertExists()
        // Already loaded: a second inject skips; wipe and inject asks first, then seeds again.
        tap("Inject stress test fixtures", scroll = false)
        waitForToast("Already loaded (300 clients). Use wipe+inject for a clean reset.")
        tap("Wipe live data and inject stress fixtures", scroll = false)
        // This is the confirm button of the dialog that the wipe asks through.
        tap("Wipe and inject", scroll = false)
        waitForToast("Wiped and loaded 300 clients with stress fixtures.")
        tap("Write stress report samples to Documents/SolsaZa/stress-samples", scroll = false)
        // Only the start of this message is matched, since the text continues after the file
        // count.
        waitForToast("Samples: 22 files", prefix = true)
        // single() requires exactly one run folder under the app's own Documents directory.
        val samples = File(compose.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "solsaza/stress-samples").listFiles()!!.single()
        assertTrue(File(samples, "MANIFEST.txt").exists())
        // The fixture clients stand in the client list (the seeded Ann Smith is gone).
        compose.onNodeWithContentDescription("Dashboard").performClick()
        compose.waitForIdle()
        tap("Clients")
        type("Search", "Alex BC Rivera")
        // Excluding the editable node stops the search box, which holds the same text, from
        // matching.
        compose.onNode(hasText("Alex BC Rivera") and !hasSetTextAction()).assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("Ann Smith")
        compose.waitForIdle()
        compose.onNodeWithText("No clients match your search.").assertExists()
    }

    private fun waitForToast(text: String, prefix: Boolean = false) {
        // A missing toast reads as null and so counts as not yet shown; the poll gives up after 60
        // seconds.
        compose.waitUntil(60_000) { ShadowToast.getTextOfLatestToast()?.let { if (prefix) it.startsWith(text) else it == text } == true }
    }

    private fun waitForLine(text: String) {
        // Polls the semantics tree for up to 10 seconds until a node with exactly this text
        // exists.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }
}
