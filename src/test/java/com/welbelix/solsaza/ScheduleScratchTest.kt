package com.welbelix.solsaza

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import com.solsaza.logic.ClientManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.ui.screens.LocalScheduleScreenHosts
import com.solsaza.ui.screens.ScheduleScreen
import com.welbelix.solsaza.billing.TrustedWallClock
import com.welbelix.solsaza.platform.rememberAndroidScheduleScreenHosts
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleScratchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun scratch() {
        val cid = ClientManager.saveClient(
            name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
            contact = "5555550100", email = "ann@example.com", bypassNewClientTierGate = true,
        )
        println("client id=$cid msg=${ClientManager.consumePendingRegistryUserMessage()}")
        for (qid in listOf("Q1", "Q2")) {
            val ok = ClientManager.saveFinalizedQuote(
                cid,
                Quote(quoteId = qid, clientName = "Ann Smith", items = listOf(LineItem("Work $qid", 1.0, Money.zero())), isApproved = true),
            )
            println("save $qid ok=$ok msg=${ClientManager.consumePendingRegistryUserMessage()}")
        }
        var client by mutableStateOf(ClientManager.getAllClients().first { it.id == cid })
        var focus by mutableStateOf<String?>("Q1")
        var rev by mutableStateOf(0)
        rule.setContent {
            CompositionLocalProvider(LocalScheduleScreenHosts provides rememberAndroidScheduleScreenHosts()) {
                ScheduleScreen(
                    client = if (focus == "none") null else client, focusQuoteId = focus?.takeIf { it != "none" }, dataRevision = rev,
                    onBack = {}, onReturnToDashboard = {},
                    onScheduled = { rev++ },
                )
            }
        }
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 60))
        rule.onNodeWithText("Done").performClick()
        rule.waitForIdle()
        println("Q1 after Done: " + ClientManager.findQuoteByQuoteId("Q1"))
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 60))
    }
}
