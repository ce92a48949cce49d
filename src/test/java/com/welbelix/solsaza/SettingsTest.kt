package com.welbelix.solsaza

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A business with one client and one quote, so the app lands on the Dashboard. */
private fun seedBusiness() {
    ProfileManager.saveProfile(
        BusinessProfile(ownerName = "Jordan Rivera", businessName = "Rivera Repairs", phone = "2175550100", email = "jordan@mail.example"),
    )
    val cid = ClientManager.saveClient(
        name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "2175550111", email = "ann@mail.example", bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()
    ClientManager.saveFinalizedQuote(cid, Quote(quoteId = "Q1", clientName = "Ann Smith", items = listOf(LineItem("Gutter repair", 1.0, Money.zero()))))
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedBusiness() }).around(compose)

    private fun dismissStartDialogs() {
        repeat(2) {
            compose.waitForIdle()
            compose.onAllNodesWithText("OK").fetchSemanticsNodes().firstOrNull()?.let { compose.onAllNodesWithText("OK")[0].performClick() }
        }
        compose.waitForIdle()
    }

    private fun dump() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

    @Test
    fun explore() {
        dismissStartDialogs()
        dump()
        println("=====SETTINGS")
        compose.onNodeWithText("Settings").performClick()
        compose.waitForIdle()
        dump()
    }
}
