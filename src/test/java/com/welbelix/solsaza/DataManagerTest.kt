package com.welbelix.solsaza

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.solsaza.logic.ClientManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { seedClientAndQuote() }
    }).around(compose)

    private fun dump() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

    @Test
    fun probe() {
        compose.waitForIdle()
        dump()
        compose.onAllNodesWithText("OK").fetchSemanticsNodes().forEach { _ -> }
        println("=== after ===")
    }
}

fun seedClientAndQuote(): String {
    val cid = ClientManager.saveClient(
        name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "5555550100", email = "ann@example.com", bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()
    ClientManager.saveFinalizedQuote(
        cid, Quote(quoteId = "Q-7001", clientName = "Ann Smith", items = listOf(LineItem("Roof repair", 1.0, Money.zero())), isApproved = true),
    )
    return cid
}
