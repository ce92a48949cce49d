package com.welbelix.solsaza

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.UserFacingMessages
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.logic.onboarding.OnboardingManager
import com.solsaza.ui.UiTestTags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Guided first-run setup from a fresh install behind the expiry; the Dashboard's resume. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    private val name = TestName()

    /**
     * A fresh install, except: resume* tests start with a business and a client (setup stopped before
     * the first quote), dashboard* tests with a complete business (valid phone) that has one quote.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(name).around(BehindExpiry {
        if (name.methodName.startsWith("dashboard") || name.methodName.startsWith("resume")) {
            ProfileManager.saveProfile(BusinessProfile(ownerName = "Pat Owner", businessName = "Pat Repairs", phone = "2175550199", email = "pat@example.com"))
            val id = ClientManager.saveClient(name = "Ann Smith", street = "", city = "", state = "", zipCode = "", contact = "2175550100", email = "")
                .substringAfter("ID:").trim()
            if (name.methodName.startsWith("dashboard")) {
                ClientManager.saveFinalizedQuote(id, Quote(quoteId = "2000001", clientName = "Ann Smith", items = listOf(LineItem("Work", 1.0, Money.fromDouble(100.0)))))
            }
        }
    }).around(compose)

    private fun onRoute(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /** Types into the labelled field of the page shown (the pager also keeps its neighbour pages). */
    private fun shownNode(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        val all = compose.onAllNodes(matcher)
        val width = compose.onAllNodes(isRoot()).fetchSemanticsNodes().first().size.width
        val i = all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= 0f && it.boundsInRoot.left < width }
        return all[i]
    }

    private fun type(label: String, text: String) {
        shownNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(text)
    }

    private fun next() {
        shownNode(hasText("Next")).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Identity, then the master password page. */
    private fun passIdentityAndPassword() {
        fillIdentity("Rivera Repairs")
        next()
        // Master password and its confirmation (password fields carry no label text).
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).fetchSemanticsNodes().indices.forEach {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))[it].performTextReplacement("Str0ng!Passw0rd")
        }
        next()
    }
    private fun click(text: String) {
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    private fun dismissStartDialogs() = repeat(3) {
        compose.waitForIdle()
        compose.onAllNodesWithText("OK").fetchSemanticsNodes().firstOrNull()?.let { compose.onAllNodesWithText("OK")[0].performClick() }
    }

    private fun fillIdentity(business: String) {
        dismissStartDialogs()
        type("Business Name", business)
        type("Contact *", "Jordan Rivera")
        type("Phone *", "2175550100")
        type("Email", "jordan@mail.example")
    }

    @Test
    fun guidedSetupSavesBusinessClientAndFirstQuote() {
        passIdentityAndPassword()
        type("Contact *", "Ann Smith")
        type("Phone *", "2175550111")
        click("Save client")
        // The quick first-quote editor: one starter line, live total with the default tax.
        type("Price", "100")
        compose.onNodeWithText("108.25", substring = true).assertExists()
        click("Save quote")
        compose.waitForIdle()
        assertEquals("Rivera Repairs", ProfileManager.profile.businessName)
        val client = ClientManager.getAllClients().single()
        assertEquals("Ann Smith", client.name)
        assertEquals("Service call", client.quotes.single().items.single().description)
    }

    @Test
    fun invalidBusinessNameIsRefused() {
        fillIdentity("#")
        next()
        assertTrue(compose.onAllNodesWithText(UserFacingMessages.clientCompanyInvalid).fetchSemanticsNodes().isNotEmpty())
        assertTrue(onRoute(UiTestTags.ROUTE_ONBOARDING))
        assertTrue(ProfileManager.profile.ownerName.isEmpty())
        // Setup shows the generated backup password: the window keeps screenshots out.
        assertTrue(compose.activity.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun skipFirstClientLandsOnDashboard() {
        passIdentityAndPassword()
        click("Skip for now")
        dismissStartDialogs()
        assertTrue(onRoute(UiTestTags.ROUTE_DASHBOARD))
        assertTrue(ClientManager.getAllClients().isEmpty())
        assertEquals("Rivera Repairs", ProfileManager.profile.businessName)
    }

    @Test
    fun finishLaterFromTheFirstClientPageLandsOnDashboard() {
        passIdentityAndPassword()
        type("Contact *", "Ann Smith")
        click("Finish later")
        click("Open dashboard")
        dismissStartDialogs()
        assertTrue(onRoute(UiTestTags.ROUTE_DASHBOARD))
        // The half-typed client is not kept; the Dashboard is preferred on the next start.
        assertTrue(ClientManager.getAllClients().isEmpty())
        assertTrue(OnboardingManager().preferFullDashboardLandingActive())
    }

    @Test
    fun skipFirstQuoteKeepsTheClient() {
        passIdentityAndPassword()
        type("Contact *", "Ann Smith")
        type("Phone *", "2175550111")
        click("Save client")
        // Back on the first-quote editor asks first; "Keep going" stays on the editor.
        compose.onNodeWithContentDescription("Back").performClick()
        click("Keep going")
        compose.onNodeWithText("Save quote").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        click("Open dashboard")
        dismissStartDialogs()
        assertTrue(onRoute(UiTestTags.ROUTE_DASHBOARD))
        assertTrue(ClientManager.getAllClients().single().quotes.isEmpty())
    }

    @Test
    fun dashboardAutoAdvancesToTheFirstQuoteAndNewResumesIt() {
        dismissStartDialogs()
        assertTrue(onRoute(UiTestTags.ROUTE_DASHBOARD))
        // The only quote goes: setup needs a quote again, and the Dashboard opens the editor for the client once.
        compose.runOnIdle { ClientManager.getAllClients().single().let { ClientManager.removeStoredQuote(it.id, "2000001") } }
        compose.waitUntil(5_000) { !onRoute(UiTestTags.ROUTE_DASHBOARD) }
        compose.onNodeWithContentDescription("Save quote").assertExists()
        // The editor's back arrow (unlabelled) is the top-left control.
        compose.onAllNodes(hasClickAction()).let { all ->
            all[all.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.width > 0f }.minBy { (_, n) -> n.boundsInRoot.top * 10_000 + n.boundsInRoot.left }.index].performClick()
        }
        compose.waitForIdle()
        assertTrue(onRoute(UiTestTags.ROUTE_DASHBOARD))
        // "New" resumes the pending first quote instead of adding a client.
        click("New")
        compose.onNodeWithContentDescription("Save quote").assertExists()
        assertTrue(ClientManager.getAllClients().single().quotes.isEmpty())
    }

    @Test
    fun resumeAfterARestartOpensTheFirstQuote() {
        dismissStartDialogs()
        // A business and a client but no quote: setup opens again, at the client's first quote.
        assertTrue(onRoute(UiTestTags.ROUTE_ONBOARDING))
        compose.onNodeWithText("Ann Smith", substring = true).assertExists()
        type("Price", "100")
        click("Save quote")
        // The save finishes off the main thread before the Dashboard opens.
        compose.waitUntil(5_000) { onRoute(UiTestTags.ROUTE_DASHBOARD) }
        dismissStartDialogs()
        assertEquals("Service call", ClientManager.getAllClients().single().quotes.single().items.single().description)
    }
}
