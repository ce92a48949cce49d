package com.welbelix.solsaza

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Clients and leads from the Dashboard tiles (B1–B6), seeded business with two clients and a lead. */
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry {
        ProfileManager.saveProfile(BusinessProfile(ownerName = "Jordan Rivera", businessName = "Rivera Repairs", phone = "2175550100", email = "jordan@mail.example"))
        val ann = ClientManager.saveClient(
            name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
            contact = "2175550111", email = "ann@mail.example", bypassNewClientTierGate = true,
        ).substringAfter("ID:").trim()
        ClientManager.saveFinalizedQuote(ann, Quote(quoteId = "2000001", clientName = "Ann Smith", items = listOf(LineItem("Gutter repair", 1.0, Money.fromDouble(450.0)))))
        ClientManager.saveClient(name = "Bob Jones", street = "", city = "", state = "", zipCode = "", contact = "2175550122", email = "bob@mail.example", bypassNewClientTierGate = true)
        ClientManager.saveClient(name = "Carl Lead", street = "", city = "", state = "", zipCode = "", contact = "2175550133", email = "", isLead = true, bypassNewClientTierGate = true)
    }).around(compose)

    private fun dismissStartDialogs() = repeat(3) {
        compose.waitForIdle()
        compose.onAllNodesWithText("OK").fetchSemanticsNodes().firstOrNull()?.let { compose.onAllNodesWithText("OK")[0].performClick() }
    }
    private fun click(text: String) {
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    private fun type(label: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextInput(text)
        compose.waitForIdle()
    }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun client(name: String): BusinessClient? = ClientManager.getAllClients().firstOrNull { it.name == name }
    private fun openTile(tile: String) {
        dismissStartDialogs()
        compose.onNodeWithText(tile).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun clientListSortsSearchesAndFilters() {
        openTile("Clients")
        // Ann has an open quote, so she ranks above Bob; the lead is in the list too.
        val annTop = compose.onNodeWithText("Ann Smith").fetchSemanticsNode().boundsInRoot.top
        val bobTop = compose.onNodeWithText("Bob Jones").fetchSemanticsNode().boundsInRoot.top
        assertTrue(annTop < bobTop)
        // Fuzzy search on the phone number.
        type("Search", "0122")
        assertTrue(shown("Bob Jones"))
        assertFalse(shown("Ann Smith"))
        compose.onNode(hasSetTextAction() and hasText("0122", substring = true)).performTextClearance()
        // The Draft chip keeps only clients with a draft quote.
        click("Draft")
        assertTrue(shown("Ann Smith"))
        assertFalse(shown("Bob Jones"))
    }

    @Test
    fun leadsTileListsLeadsAndPromotesOne() {
        openTile("Leads")
        assertTrue(shown("Carl Lead"))
        assertFalse(shown("Bob Jones"))
        click("Carl Lead")
        click("Promote to client")
        assertFalse(client("Carl Lead")!!.isLead)
    }

    @Test
    fun addClientSavesAndRefusesBadInput() {
        openTile("Clients")
        compose.onNodeWithContentDescription("Add client").performClick()
        compose.waitForIdle()
        type("Contact *", "Dana White")
        type("Phone *", "2175550144")
        type("Email", "dana@")
        click("Save")
        assertTrue(shown("Enter a valid email address."))
        compose.onNode(hasSetTextAction() and hasText("dana@", substring = true)).performTextInput("mail.example")
        click("Save")
        click("Continue")
        val dana = client("Dana White")!!
        assertEquals("dana@mail.example", dana.email)
        assertEquals(5, dana.id.length)
        assertFalse(dana.isLead)
    }

    @Test
    fun clientDetailEditsArchivesAndDeletes() {
        openTile("Clients")
        click("Bob Jones")
        click("Edit client profile")
        compose.onNode(hasSetTextAction() and hasText("Bob Jones")).performTextClearance()
        // An empty name can't be saved.
        compose.onNodeWithText("Save client profile").assertIsNotEnabled()
        type("Contact *", "Robert Jones")
        click("Save client profile")
        assertEquals("2175550122", client("Robert Jones")!!.contact.filter(Char::isDigit))
        // Archive (confirmed) and restore with the profile's switch.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        click("Archive client")
        assertTrue(client("Robert Jones")!!.isArchived)
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(client("Robert Jones")!!.isArchived)
        click("Delete forever")
        compose.onAllNodesWithText("Delete forever")[1].performClick()
        compose.waitForIdle()
        assertEquals(null, client("Robert Jones"))
    }
}
