/*
 * Tests plan tiers and their caps on a Robolectric MainActivity whose store is seeded with a
 * one-client business before launch. The billing manager is fetched from the application on each
 * use, and most tier switches go through setTierByTest inside runOnIdle, so the screen recomposes
 * from a settled main thread. One test follows how the build-assumed tier wins over debug
 * overrides and Play results. Two drive the locked-tile nudge and the purchase branch. One fills
 * the Basic caps of 20 clients and 10 active quotes, then checks the gates that refuse the next
 * one.
 */
package com.welbelix.solsaza

import android.util.Log
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import com.solsaza.logic.ClientManager
import com.solsaza.logic.TierLimitGate
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.welbelix.solsaza.billing.BillingManager
import com.welbelix.solsaza.billing.BuildAssumedTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Plans and limits: the tier at start, the locked-feature nudge and plans dialog, the plan caps. */
@RunWith(RobolectricTestRunner::class)
class PlansTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * BehindExpiry is the outer rule, so its seed is stored before the compose rule launches
     * MainActivity and reads it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedOneClientBusiness() }).around(compose)

    /**
     * A getter rather than a stored value: the application and its billing manager exist only once
     * the rules have started.
     */
    private val billing get() = ApplicationProvider.getApplicationContext<SolsaZaApp>().billingManager

    @Test
    fun tierResolvesToTheBuildAssumedTierAtStart() {
        compose.pressStartDialogsOk()
        // debug / premium-test build seals the tier without Play; the query counts as finished.
        assertEquals(UserTier.PREMIUM, BuildAssumedTier.resolvedOrNull())
        // Each following assertion reads a different holder of the tier: the build policy,
        // FeatureManager, the manager's state flow and its query-finished flag.
        assertTrue(BillingManager.tierAutoPremiumByBuildPolicy())
        assertEquals(UserTier.PREMIUM, FeatureManager.userTier)
        assertEquals(UserTier.PREMIUM, billing.tierState.value)
        assertTrue(billing.purchaseQueryFinished.value)
        // A debug override is refused while the build seals the tier; a reset resolves the build tier again.
        billing.applyDebugTier(UserTier.BASIC)
        // The override is refused, so the tier flow still reads PREMIUM.
        assertEquals(UserTier.PREMIUM, billing.tierState.value)
        setTierByTest(UserTier.BASIC)
        // Setting BASIC first shows that the reset really resolves the tier again, because PREMIUM
        // could only come back from the build tier.
        billing.applyFactoryResetTier()
        assertEquals(UserTier.PREMIUM, FeatureManager.userTier)
        assertTrue(billing.purchaseQueryFinished.value)
    }

    @Test
    fun lockedTileOpensTheNudgeThenThePlansWithoutPurchaseButtons() {
        compose.pressStartDialogsOk()
        // The tier changes on the main thread after composition settles, so the Dashboard tiles
        // redraw with their lock icons.
        compose.runOnIdle { setTierByTest(UserTier.BASIC) }
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithContentDescription("Locked").fetchSemanticsNodes().isNotEmpty())
        // Tapping a locked tile opens the nudge, not the feature itself.
        compose.onNodeWithText("Insights").performScrollTo().performClick()
        compose.onNodeWithText("Upgrade to unlock", substring = true).assertExists()
        compose.onNodeWithText("View plans", ignoreCase = true).performClick()
        compose.onNodeWithText("Upgrade Your Plan").assertExists()
        compose.onNodeWithText("$49.95/year").assertExists()
        compose.onNodeWithText("$69.95/year").assertExists()
        compose.onNodeWithText("Current Plan").assertExists()
        // This is Basic's cap line, the same 20-client and 10-quote limits the caps test fills.
        compose.onNodeWithText("Up to 20 clients & 10 active (non-archived) quotes").assertExists()
        // This build assumes its tier, so the dialog offers no purchase.
        assertTrue(compose.onAllNodesWithText("Upgrade to Pro").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Close").performClick()
        compose.waitForIdle()
        // An empty match proves that Close really dismissed the dialog, rather than leaving it
        // behind other UI.
        assertTrue(compose.onAllNodesWithText("Upgrade Your Plan").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun purchaseAttemptEndsUnpaid() {
        compose.pressStartDialogsOk()
        compose.runOnIdle { setTierByTest(UserTier.BASIC) }
        // The purchase branch: this build starts no Play flow; Play errors and cancels leave the tier as it is.
        compose.runOnIdle { billing.launchBillingFlow(compose.activity, BillingManager.PRODUCT_PROFESSIONAL) }
        // Results are fed straight to the purchases listener with a null purchase list, as Play
        // reports failures that carry no purchases.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE).build(), null)
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null)
        // Neither the error nor the cancel changed the Basic tier set above.
        assertEquals(UserTier.BASIC, billing.tierState.value)
        val logs = ShadowLog.getLogsForTag("BillingManager").map { it.msg }
        // The log list is the failure message, so a mismatch shows every line logged under the
        // tag.
        assertTrue(logs.toString(), logs.any { it.startsWith("Purchase error: code=${BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE}") })
        assertTrue(logs.contains("User canceled purchase"))
        // Asking Play again: no Play service under Robolectric, so no purchase; the build's own tier comes back.
        billing.queryPurchases()
        // The query finds no purchase, so the build-assumed PREMIUM replaces the Basic set by the
        // test.
        assertEquals(UserTier.PREMIUM, billing.tierState.value)
        assertTrue(ShadowLog.getLogsForTag("BillingManager").none { it.type == Log.DEBUG && it.msg == "Purchase acknowledged" })
    }

    @Test
    fun planCapsRefuseTheNextClientAndQuoteUntilTheTierAllowsThem() {
        compose.pressStartDialogsOk()
        // The first client is the seeded one; all ten active quotes go onto it.
        val ann = ClientManager.getAllClients().first().id
        (2..20).forEach {
            // The seeded client plus clients 2..20 makes 20, the Basic cap. The bypass flag lets
            // them in whatever the tier is, and each contact is a distinct number, such as
            // 5555550207 for client 7.
            val r = ClientManager.saveClient(
                name = "Client ${'A' + it}", street = "$it Main St", city = "Springfield", state = "IL", zipCode = "62701",
                contact = "55555502${"%02d".format(it)}", email = "", bypassNewClientTierGate = true,
            )
            assertTrue(r, r.startsWith("SUCCESS"))
        }
        (2..10).forEach { ClientManager.saveFinalizedQuote(ann, Quote(quoteId = "20000${"%02d".format(it)}", clientName = "Ann Smith", items = listOf(LineItem("Work", 1.0, Money.fromDouble(10.0))))) }
        // This archived quote is never stored; it only serves as the before/after pair for the
        // unarchive check.
        val archived = Quote(quoteId = "2000099", clientName = "Ann Smith", items = listOf(LineItem("Old", 1.0, Money.zero())), isArchived = true)
        compose.runOnIdle { setTierByTest(UserTier.BASIC) }
        // 21st client: refused by the manager and by the client list's add button, with the cap message.
        val refused = ClientManager.saveClient(name = "Client U", street = "21 Main St", city = "Springfield", state = "IL", zipCode = "62701", contact = "5555550321", email = "")
        // The refusal text starts with a typographic apostrophe, so a straight quote would not
        // match.
        assertTrue(refused, refused.startsWith("You’ve reached the client limit for your plan."))
        compose.onNodeWithText("Clients").performScrollTo().performClick()
        // The list's add button applies the same cap in the UI, with its own wording.
        compose.onNodeWithContentDescription("Add client").performClick()
        compose.onNodeWithText("You’ve reached your client limit on this plan. Upgrade under Settings → Your plan to add more.").assertExists()
        // 11th active quote: new quote, duplicate and unarchive are all refused at Basic.
        assertFalse(TierLimitGate.canCreateNewActiveQuote(UserTier.BASIC))
        // Id 2000011 is not among the stored quotes, so saving it would add an 11th active quote.
        assertFalse(TierLimitGate.canPersistQuote(ClientManager.getAllClients().first { it.id == ann }, "2000011", UserTier.BASIC))
        assertTrue(TierLimitGate.unarchiveWouldExceedActiveQuoteCap(archived, archived.copy(isArchived = false), UserTier.BASIC))
        // Pro: 100 clients and 50 quotes; Premium: unlimited, so both go through.
        assertTrue(TierLimitGate.canRegisterNewClient(UserTier.PROFESSIONAL) && TierLimitGate.canCreateNewActiveQuote(UserTier.PROFESSIONAL))
        compose.runOnIdle { setTierByTest(UserTier.PREMIUM) }
        // The same client that was refused at Basic now saves, with no bypass flag.
        assertTrue(ClientManager.saveClient(name = "Client U", street = "21 Main St", city = "Springfield", state = "IL", zipCode = "62701", contact = "5555550321", email = "")
            .startsWith("SUCCESS"))
        assertTrue(TierLimitGate.canCreateNewActiveQuote(UserTier.PREMIUM))
        assertFalse(TierLimitGate.unarchiveWouldExceedActiveQuoteCap(archived, archived.copy(isArchived = false), UserTier.PREMIUM))
    }
}
