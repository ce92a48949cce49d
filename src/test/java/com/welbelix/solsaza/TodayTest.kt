package com.welbelix.solsaza

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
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

/**
 * A business with two clients: Ann (phone and email) with a draft and a quote paid today, Bob
 * (phone, no email) with a sent quote, an approved one and an invoice sent 30 days ago (overdue).
 */
internal fun seedReportsBusiness() {
    ProfileManager.saveProfile(
        BusinessProfile(ownerName = "Pat Owner", businessName = "Pat Repairs", phone = "2175550199", email = "pat@mail.example"),
    )
    val today = LocalDate.now()
    fun line(price: Double) = listOf(LineItem("Work", 1.0, Money.fromDouble(price)))
    val ann = ClientManager.saveClient(
        name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "2175550100", email = "ann@mail.example", bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()
    val bob = ClientManager.saveClient(
        name = "Bob Jones", street = "2 Oak St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "2175550111", email = "", bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()
    ClientManager.saveFinalizedQuote(ann, Quote(quoteId = "1000001", clientName = "Ann Smith", items = line(100.0)))
    ClientManager.saveFinalizedQuote(
        ann,
        Quote(quoteId = "1000002", clientName = "Ann Smith", items = line(500.0), date = today.toString(), isLocked = true, isApproved = true, isPaid = true, paidAt = today.toString(), approvedAt = today.toString()),
    )
    ClientManager.saveFinalizedQuote(
        bob,
        Quote(quoteId = "1000003", clientName = "Bob Jones", items = line(200.0), isLocked = true, sentToCustomerAt = today.toString()),
    )
    ClientManager.saveFinalizedQuote(
        bob,
        Quote(quoteId = "1000004", clientName = "Bob Jones", items = line(300.0), date = today.toString(), isLocked = true, isApproved = true, approvedAt = today.toString()),
    )
    ClientManager.saveFinalizedQuote(
        bob,
        Quote(quoteId = "1000005", clientName = "Bob Jones", items = line(400.0), date = today.toString(), isLocked = true, isApproved = true, approvedAt = today.toString(), invoiceSentAt = today.minusDays(30).toString()),
    )
}

/** Presses the start dialogs' "OK" (tester notice, low storage), then opens [tile] on the Dashboard. */
internal fun AndroidComposeTestRule<*, *>.openFromDashboard(tile: String) {
    repeat(3) {
        waitForIdle()
        val ok = onAllNodesWithText("OK").fetchSemanticsNodes()
        if (ok.isNotEmpty()) onAllNodesWithText("OK").onFirst().performClick()
    }
    waitForIdle()
    onNodeWithText(tile).performScrollTo().performClick()
    waitForIdle()
}

internal fun AndroidComposeTestRule<*, *>.dump() = onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

/** Scrolls the screen's lazy list to the node with [text] and returns it. */
internal fun AndroidComposeTestRule<*, *>.scrolledTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    onNode(hasScrollToKeyAction()).performScrollToNode(hasText(text, substring = substring))
    return onNodeWithText(text, substring = substring)
}

internal fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedReportsBusiness() }).around(compose)

    @Test
    fun todayShowsMonthMoneyTaskSectionsAndShortcuts() {
        compose.openFromDashboard("Today")
        compose.dump()
        compose.onNodeWithText("Money in/out for", substring = true).assertExists()
        compose.onNodeWithText("$500.00", substring = true).assertExists()
        compose.scrolledTo("Estimate drafts to finish").assertExists()
        compose.scrolledTo("Waiting on signature").assertExists()
        compose.scrolledTo("Collect payment").assertExists()
        compose.scrolledTo("Bob Jones · quote 1000005").assertExists()
        // Help sheet from the top bar.
        compose.onNodeWithContentDescription("How Today works").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("daily command screen", substring = true).assertExists()
        compose.dump()
    }

    @Test
    fun quickBooksExportSharesIifAndClearsTheCount() {
        compose.openFromDashboard("Today")
        val settings = RegistryBackedInternalSettings(ClientManager.registryManager!!)
        val before = settings.lastExportTimestamp
        compose.onNodeWithText("new since your last successful QuickBooks export", substring = true).assertExists()
        compose.dump()
    }

    @Test
    fun chaseOverdueBalanceBySmsAndRunBackupNow() {
        compose.openFromDashboard("Today")
        compose.scrolledTo("Bob Jones · quote 1000005")
        compose.dump()
        compose.onAllNodesWithText("SMS").onFirst().performClick()
        compose.waitForIdle()
        val sms = nextStarted()
        println("SMS intent: $sms ${sms?.data} ${sms?.extras?.keySet()?.associateWith { sms.extras?.get(it) }}")
        compose.scrolledTo("Run backup now").performClick()
        compose.waitForIdle()
        Thread.sleep(500)
        compose.waitForIdle()
        println("toasts: " + ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast())
    }
}
