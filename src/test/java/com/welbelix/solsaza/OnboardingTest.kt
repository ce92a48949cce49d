package com.welbelix.solsaza

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.onboarding.OnboardingManager
import com.solsaza.ui.UiTestTags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Guided first-run setup from a fresh install behind the expiry (A2, A4, A5). */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry()).around(compose)

    private fun dump() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }
    private fun onRoute(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextInput(text)
    }
    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun dismissStartDialogs() = repeat(3) {
        compose.waitForIdle()
        compose.onAllNodesWithText("OK").fetchSemanticsNodes().firstOrNull()?.let { compose.onAllNodesWithText("OK")[0].performClick() }
    }

    private fun fillIdentity(business: String) {
        dismissStartDialogs()
        type("Bus name", business)
        type("Contact", "Jordan Rivera")
        type("Phone", "2175550100")
        type("Email", "jordan@mail.example")
    }

    @Test
    fun guidedSetupSavesBusinessClientAndFirstQuote() {
        fillIdentity("Rivera Repairs")
        click("Next")
        click("Set up password after my first quote")
        click("Next")
        dump()
        type("Contact", "Ann Smith")
        type("Phone", "2175550111")
        click("Save client")
        // The quick first-quote editor: one starter line, live total with the default tax.
        type("Price", "100")
        dump()
        compose.onNodeWithText("108.25", substring = true).assertExists()
        click("Save quote")
        compose.waitForIdle()
        dump()
        assertEquals("Rivera Repairs", ProfileManager.profile.businessName)
        val client = ClientManager.getAllClients().single()
        assertEquals("Ann Smith", client.name)
        assertEquals("Service call", client.quotes.single().items.single().description)
    }

    @Test
    fun invalidBusinessNameIsRefused() {
        fillIdentity("#")
        click("Next")
        dump()
        assertTrue(ShadowToast.getTextOfLatestToast()?.contains("business", ignoreCase = true) == true)
        assertTrue(onRoute(UiTestTags.ROUTE_ONBOARDING))
        assertTrue(ProfileManager.profile.businessName.isEmpty())
    }

    @Test
    fun skipFirstClientLandsOnDashboard() {
        fillIdentity("Rivera Repairs")
        click("Next")
        click("Set up password after my first quote")
        click("Next")
        click("Skip for now")
        dismissStartDialogs()
        dump()
        assertTrue(onRoute(UiTestTags.ROUTE_DASHBOARD))
        assertTrue(ClientManager.getAllClients().isEmpty())
        assertEquals("Rivera Repairs", ProfileManager.profile.businessName)
    }
}
