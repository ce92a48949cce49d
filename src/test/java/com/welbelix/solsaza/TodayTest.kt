/*
 * Robolectric UI tests for the Today screen, run against MainActivity after seedReportsBusiness
 * has filled the registry with a fixed set of clients and quotes. The shared helpers dismiss the
 * start dialogs, reach rows in the lazy list, read the activities the app started and open files
 * shared through FileProvider. The tests check the order of the task sections, the money totals,
 * the QuickBooks export in plain and protected form, the layout of each row, and the call and SMS
 * shortcuts. Amounts on screen include 8.25 % tax, so a 400.00 quote reads as $433.00.
 */
package com.welbelix.solsaza

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.TextLayoutResult
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.registry.RegistryBackedInternalSettings
import com.solsaza.security.VaultSecurity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import android.net.Uri
import android.Manifest
import java.io.File
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.QuotePriorityEngine.TodayHubSectionId
import org.junit.Assert.assertNull
import org.robolectric.annotation.Config

/**
 * A business with two clients: Ann (phone and email) with a draft and a quote paid today, Bob
 * (phone, no email) with a sent quote, an approved one and an invoice sent 30 days ago (overdue).
 */
internal fun seedReportsBusiness() {
    ProfileManager.saveProfile(
        BusinessProfile(ownerName = "Pat Owner", businessName = "Pat Repairs", phone = "2175550199", email = "pat@mail.example"),
    )
    // today and now are read once, so every dated quote carries the same day and timestamp.
    val today = LocalDate.now()
    val now = System.currentTimeMillis()
    // Each quote gets one line item with quantity 1.0, so its subtotal is exactly the given price.
    fun line(price: Double) = listOf(LineItem("Work", 1.0, Money.fromDouble(price)))
    // saveClient returns a message rather than an id, so the client id is taken as the text after
    // "ID: ".
    val ann = ClientManager.saveClient(
        name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "2175550100", email = "ann@mail.example", bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()
    val bob = ClientManager.saveClient(
        name = "Bob Jones", street = "2 Oak St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "2175550111", email = "", bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()
    // This quote is not locked and has no dates, which leaves it a draft.
    ClientManager.saveFinalizedQuote(ann, Quote(quoteId = "1000001", clientName = "Ann Smith", items = line(100.0)))
    ClientManager.saveFinalizedQuote(
        ann,
        Quote(quoteId = "1000002", clientName = "Ann Smith", items = line(500.0), date = today.toString(), dateTimestamp = now, isLocked = true, isApproved = true, isPaid = true, paidAt = today.toString(), approvedAt = today.toString()),
    )
    ClientManager.saveFinalizedQuote(
        bob,
        Quote(quoteId = "1000003", clientName = "Bob Jones", items = line(200.0), isLocked = true, sentToCustomerAt = today.toString()),
    )
    ClientManager.saveFinalizedQuote(
        ann,
        Quote(quoteId = "1000006", clientName = "Ann Smith", items = line(50.0), date = today.toString(), dateTimestamp = now, isLocked = true, isApproved = true, approvedAt = today.toString(), scheduledDate = today.toString()),
    )
    ClientManager.saveFinalizedQuote(
        bob,
        Quote(quoteId = "1000004", clientName = "Bob Jones", items = line(300.0), date = today.toString(), dateTimestamp = now, isLocked = true, isApproved = true, approvedAt = today.toString()),
    )
    // The invoice went out 30 days before today, which puts 1000005 in the overdue payment
    // section. Its 400.00 total with tax is 433.00.
    ClientManager.saveFinalizedQuote(
        bob,
        Quote(quoteId = "1000005", clientName = "Bob Jones", items = line(400.0), date = today.toString(), dateTimestamp = now, isLocked = true, isApproved = true, approvedAt = today.toString(), invoiceSentAt = today.minusDays(30).toString()),
    )
}

/** Presses the start dialogs' "OK" (tester notice, low storage), then opens [tile] on the Dashboard. */
internal fun AndroidComposeTestRule<*, *>.openFromDashboard(tile: String) {
    // Each pass dismisses at most one dialog, so up to three stacked "OK" dialogs are cleared. The
    // node list is checked first because onFirst fails when nothing matches.
    repeat(3) {
        waitForIdle()
        val ok = onAllNodesWithText("OK").fetchSemanticsNodes()
        if (ok.isNotEmpty()) onAllNodesWithText("OK").onFirst().performClick()
    }
    waitForIdle()
    onNodeWithText(tile).performScrollTo().performClick()
    waitForIdle()
}

/**
 * Passes true for useUnmergedTree, so the dump covers the unmerged nodes of every root.
 */
internal fun AndroidComposeTestRule<*, *>.dump() = onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

/** Scrolls the screen's lazy list to the node with [text] and returns it. */
internal fun AndroidComposeTestRule<*, *>.scrolledTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    // A lazy list composes only the items near the viewport. performScrollToNode asks the single
    // scrollable node to bring the match on screen before it is looked up. This fails if the
    // screen has no such node or has more than one.
    onNode(hasScrollToKeyAction()).performScrollToNode(hasText(text, substring = substring))
    return onNodeWithText(text, substring = substring)
}

/** The cached file behind a FileProvider share uri. */
internal fun sharedFile(uri: Uri) = File(RuntimeEnvironment.getApplication().cacheDir, uri.path!!.substringAfter("/cache/"))

/**
 * Each call takes the next started activity from Robolectric's queue. It returns null when no
 * activity was started.
 */
internal fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * BehindExpiry is the outer rule, so its setup starts before the compose rule launches
     * MainActivity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedReportsBusiness() }).around(compose)

    /**
     * Returns the node's y position in the root. It fails unless exactly one node shows the text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /** Waits for the in-app message [text] that the app shows instead of a toast. */
    private fun awaitMessage(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The screen is 4000 dp tall, so every section title is laid out at once and top can find each
     * of them.
     */
    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    fun todayShowsMonthMoneyTaskSectionsAndShortcuts() {
        compose.openFromDashboard("Today")
        compose.onNodeWithText("Money in/out for", substring = true).assertExists()
        // Ann's quote paid today: 500.00 plus 8.25 % sales tax.
        compose.onNodeWithText("$541.25").assertExists()
        // The assisted action bar carries the next lifecycle step of the top quote.
        compose.onNodeWithText("PREP FOR THE JOB").assertExists()
        val clients = ClientManager.getAllClients()
        val todayKey = OverviewHubEngine.todayDateKey()
        // The expected section order comes from the same engine calls the screen uses. An empty
        // list is passed as the sixth argument.
        val order = OverviewHubEngine.todayTaskSectionOrder(
            OverviewHubEngine.openEstimateDrafts(clients), OverviewHubEngine.waitingOnClient(clients),
            OverviewHubEngine.approvedScheduleNext(clients), OverviewHubEngine.scheduledJobsToday(clients, todayKey),
            OverviewHubEngine.collectPaymentOverdue(clients, todayKey), emptyList(), clients, todayKey,
        )
        val titles = mapOf(
            TodayHubSectionId.Drafts to "Estimate drafts to finish", TodayHubSectionId.Waiting to "Waiting on signature",
            TodayHubSectionId.ApprovedSchedule to "Approved job", TodayHubSectionId.JobsToday to "Scheduled jobs today",
            TodayHubSectionId.CollectPayment to "Collect payment",
        )
        // Sections without a title in the map are dropped. The rest must appear on screen in the
        // engine's order, which means their y positions rise.
        val tops = order.mapNotNull { titles[it] }.map { top(it) }
        assertEquals(tops.sorted(), tops)
        compose.onNodeWithText("Bob Jones · quote 1000005").assertExists()
        // Call, schedule and open-client shortcuts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        // The first "Phone" button belongs to the top row. CALL_PHONE is granted above, so the tap
        // starts a call with a tel: uri.
        compose.onAllNodesWithText("Phone")[0].performClick()
        assertEquals("tel:2175550111", nextStarted()!!.dataString) // Bob's approved job comes first
        compose.onNodeWithContentDescription("How Today works").performClick()
        compose.onNodeWithText("daily command screen", substring = true).assertExists()
        compose.onNodeWithText("Got it").performClick()
        // Today's job opens its schedule.
        compose.onNodeWithText("SCHEDULE").performClick()
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Estimate drafts to finish").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun quickBooksProtectedExportSharesIifAndAdvancesTheMark() {
        // The protected export needs a master password, so one is set before the screen opens.
        VaultSecurity.setMasterPassword("Qb-Pass-2026")
        compose.openFromDashboard("Today")
        val settings = RegistryBackedInternalSettings(ClientManager.registryManager!!)
        val before = settings.lastExportTimestamp
        compose.onNodeWithText("5 new since your last successful QuickBooks export from Today").assertExists()
        compose.onNodeWithText("QuickBooks export").performClick()
        compose.onNodeWithText("Password-protected").performClick()
        compose.waitForIdle()
        // The app starts a chooser, and the share intent with the file stream is inside its
        // EXTRA_INTENT.
        val send = nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(uri.toString().endsWith(".iif.enc"))
        val bytes = sharedFile(uri).readBytes()
        // ISO_8859_1 maps every byte to a character, so any ciphertext decodes. If "TRNS" is
        // missing, the IIF records are not in plain text.
        assertTrue(bytes.isNotEmpty() && !String(bytes, Charsets.ISO_8859_1).contains("TRNS"))
        // A successful export moves the last export mark forward, and the "new since" banner then
        // goes away.
        assertTrue(settings.lastExportTimestamp > before)
        assertTrue(compose.onAllNodesWithText("new since your last", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun quickBooksPlainPathsAndMissingPassword() {
        compose.openFromDashboard("Today")
        // Other tiers choose the format; without a master password the protected file is refused.
        compose.onNodeWithText("QuickBooks export").performClick()
        compose.onNodeWithText("Choose export format").assertExists()
        compose.onNodeWithText("Password-protected").performClick()
        // With no master password the app only shows a toast and starts no share, so nextStarted
        // must be null.
        assertEquals("Set a master password first, then try the encrypted export again.", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted())
        // Basic goes straight to the unencrypted warning, and the plain IIF is shared.
        compose.runOnIdle { FeatureManager.setUserTier(UserTier.BASIC) }
        compose.onNodeWithText("QuickBooks export").performClick()
        compose.onNodeWithText("Unencrypted export").assertExists()
        compose.onNodeWithText("Continue").performClick()
        // The tier is set back to PREMIUM after the plain export has started.
        compose.runOnIdle { FeatureManager.setUserTier(UserTier.PREMIUM) }
        val send = nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The plain IIF is readable text with "TRNS" records, unlike the protected file.
        val iif = sharedFile(uri).readText()
        assertTrue(iif.contains("TRNS"))
        assertTrue(compose.onAllNodesWithText("new since your last", substring = true).fetchSemanticsNodes().isEmpty())
    }

    /**
     * These dimensions are a typical phone width, where a row's text has to share its line with a
     * button.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun jobAndCollectRowsReadOnOneLineWithTheirButtons() {
        compose.openFromDashboard("Today")
        // Squeezed beside its button, a row's text had less width than one line of it, one letter per line.
        for ((row, button) in listOf("Ann Smith · quote 1000006" to "SCHEDULE", "Bob Jones · quote 1000005" to "SMS")) {
            compose.scrolledTo(row)
            val layouts = mutableListOf<TextLayoutResult>()
            // Text is queried in the unmerged tree so the match is the Text node itself. Its
            // GetTextLayoutResult action fills the list with that node's one layout.
            compose.onNodeWithText(row, useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            // When the width allowed is at least the text's max intrinsic width, the whole row
            // fits on one line.
            assertTrue(row, layouts.single().layoutInput.constraints.maxWidth >= layouts.single().multiParagraph.intrinsics.maxIntrinsicWidth)
            compose.onAllNodesWithText(button).onFirst().assertIsDisplayed()
        }
    }

    @Test
    fun chaseTextGivesTheBusinessNumberToCallBack() {
        compose.openFromDashboard("Today")
        compose.scrolledTo("Bob Jones · quote 1000005")
        compose.onAllNodesWithText("SMS").onFirst().performClick()
        // The business phone 2175550199 from seedReportsBusiness appears formatted as (217)
        // 555-0199 at the end of the message.
        assertTrue(nextStarted()!!.getStringExtra("sms_body")!!.endsWith("Reply when you can, or call (217) 555-0199."))
    }

    @Test
    fun chaseOverdueBalanceBySmsAndRunBackupNow() {
        compose.openFromDashboard("Today")
        compose.scrolledTo("Bob Jones · quote 1000005")
        compose.onAllNodesWithText("SMS").onFirst().performClick()
        val sms = nextStarted()!!
        // The SMS goes to Bob's contact number from the seed data.
        assertEquals("smsto:2175550111", sms.dataString)
        // 400.00 plus 8.25 % tax is 433.00.
        assertTrue(sms.getStringExtra("sms_body")!!.contains("invoice 1000005 for $433.00"))
        compose.scrolledTo("Run backup now").performClick()
        // The backup confirmation is an in-app message, so the test waits up to 5 s for it to
        // appear.
        awaitMessage("Running backup")
    }
}
