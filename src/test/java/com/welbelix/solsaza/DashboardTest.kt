package com.welbelix.solsaza

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.ui.UiTestTags
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A business with one client and one quote (through the real managers), so the app lands on the Dashboard. */
internal fun seedOneClientBusiness(quote: Quote = Quote(quoteId = "2000001", clientName = "Ann Smith", items = listOf(LineItem("Work", 1.0, Money.fromDouble(100.0))))) {
    ProfileManager.saveProfile(
        BusinessProfile(ownerName = "Pat Owner", businessName = "Pat Repairs", phone = "5555550199", email = "pat@example.com"),
    )
    val id = ClientManager.saveClient(
        name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "5555550100", email = "ann@example.com", bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()
    ClientManager.saveFinalizedQuote(id, quote)
}

/** Presses "OK" on the start dialogs (tester notice, low storage under Robolectric). */
internal fun AndroidComposeTestRule<*, *>.pressStartDialogsOk() {
    repeat(3) {
        waitForIdle()
        if (onAllNodesWithText("OK").fetchSemanticsNodes().isNotEmpty()) onAllNodesWithText("OK")[0].performClick()
    }
    waitForIdle()
}

/** A test's own tier on FeatureManager, handed to the billing state the screens read. */
internal fun setTierByTest(tier: UserTier) {
    FeatureManager.setUserTier(tier)
    (androidx.test.core.app.ApplicationProvider.getApplicationContext<SolsaZaApp>()).billingManager.syncTierStateFromFeatureManager()
}

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedOneClientBusiness() }).around(compose)

    private fun onRoute(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun dashboardShowsTierTilesFooterAndOpensRoutes() {
        compose.pressStartDialogsOk()
        assertTrue(onRoute(UiTestTags.ROUTE_DASHBOARD))
        // Tier label in the footer line, tool tiles; this build's tier is Premium, so no tile is locked.
        compose.onNodeWithText("Tier: PREMIUM", substring = true).assertExists()
        listOf("Clients", "Quotes", "Today", "Settings", "Insights", "Business status").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        assertTrue(compose.onAllNodesWithContentDescription("Locked").fetchSemanticsNodes().isEmpty())
        // A tile opens its route.
        compose.onNodeWithText("Clients").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(!onRoute(UiTestTags.ROUTE_DASHBOARD))
        compose.onAllNodesWithText("Ann Smith").fetchSemanticsNodes().isNotEmpty().let(::assertTrue)
    }

    @Test
    fun gatedRouteRedirectsHomeWhenTheTierDrops() {
        compose.pressStartDialogsOk()
        compose.onNodeWithText("Insights").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(!onRoute(UiTestTags.ROUTE_DASHBOARD))
        // The test's own tier: Basic has no Premium reports, so the tree sends the route home.
        compose.runOnIdle { setTierByTest(UserTier.BASIC) }
        compose.waitUntil(5_000) { onRoute(UiTestTags.ROUTE_DASHBOARD) }
        // Back on the Dashboard the Pro/Premium tiles carry their lock badges.
        assertTrue(compose.onAllNodesWithContentDescription("Locked").fetchSemanticsNodes().isNotEmpty())
    }
}
