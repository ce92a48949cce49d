package com.welbelix.solsaza

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.solsaza.logic.ClientManager
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.ui.UiCopyQuote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The quote editor (C1/C2): a new quote from the client profile, saved with its total, then a lifecycle step and its undo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class QuoteEditorTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedOneClientBusiness() }).around(compose)

    private fun click(text: String) {
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }
    private fun newQuote(): Quote? = ClientManager.getAllClients().first { it.name == "Ann Smith" }.quotes.firstOrNull { it.quoteId != "2000001" }

    @Test
    fun newQuoteSavesItsTotalAndUndoesApproval() {
        compose.pressStartDialogsOk()
        click("Clients")
        click("Ann Smith")
        click("New quote")
        click(UiCopyQuote.addAnotherItem)
        compose.onNode(hasSetTextAction() and hasText("Description", substring = true)).performTextInput("Gutter repair")
        compose.onNode(hasSetTextAction() and hasText("Qty:", substring = true)).performTextInput("2")
        compose.onAllNodes(hasSetTextAction())[2] /* Price: its label sits outside the field */.performTextInput("100")
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Save quote").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        val saved = newQuote()!!
        assertEquals(Money.fromDouble(216.50), saved.grandTotal)
        assertFalse(saved.isApproved)
        click(UiCopyQuote.markCustomerApproved)
        assertTrue(newQuote()!!.isApproved)
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
        click("Undo")
        compose.waitUntil(5_000) { !newQuote()!!.isApproved }
        assertEquals(Money.fromDouble(216.50), newQuote()!!.grandTotal)
    }
}
