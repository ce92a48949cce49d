/*
 * Compose UI tests of MainActivity under Robolectric, checking the client and lead screens against
 * what ClientManager stores. The rule chain runs BehindExpiry first; its block seeds a business
 * profile, a client with a private note and a draft quote, a second client without an address, and
 * a lead, all before the activity starts. The compose rule then launches the activity. Most tests
 * close the start dialogs, open a Dashboard tile, act through node text and semantics, and then
 * check stored records directly. Intents handed to other apps are read from the shadow
 * application's queue of started activities.
 */
package com.welbelix.solsaza

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performSemanticsAction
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
import com.solsaza.core.UserTier
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.ui.UiTestTags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Clients and leads from the Dashboard tiles, seeded business with two clients and a lead. */
@RunWith(RobolectricTestRunner::class)
class ClientsTest {
    /**
     * This is not a rule on its own. It is wrapped in the chain, so seeding is finished before
     * launch.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry {
        ProfileManager.saveProfile(BusinessProfile(ownerName = "Jordan Rivera", businessName = "Rivera Repairs", phone = "2175550100", email = "jordan@mail.example"))
        // The marker here has no trailing space, so trim() removes the space. The ID is kept so
        // the quote can be attached.
        val ann = ClientManager.saveClient(
            name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
            contact = "2175550111", email = "ann@mail.example", bypassNewClientTierGate = true,
        ).substringAfter("ID:").trim()
        // single() relies on the first client being the only one stored at this point.
        ClientManager.updateClient(ClientManager.getAllClients().single().copy(businessNotes = "Gate code 4411"))
        // This quote is neither locked nor approved. It is the draft that ranks this client first
        // and keeps it under the Draft chip.
        ClientManager.saveFinalizedQuote(ann, Quote(quoteId = "2000001", clientName = "Ann Smith", items = listOf(LineItem("Gutter repair", 1.0, Money.fromDouble(450.0)))))
        ClientManager.saveClient(name = "Bob Jones", street = "", city = "", state = "", zipCode = "", contact = "2175550122", email = "bob@mail.example", bypassNewClientTierGate = true)
        // A blank email is allowed here, and isLead keeps this record out of the Clients list's
        // non-lead views.
        ClientManager.saveClient(name = "Carl Lead", street = "", city = "", state = "", zipCode = "", contact = "2175550133", email = "", isLead = true, bypassNewClientTierGate = true)
    }).around(compose)

    /**
     * Three passes, each clicking the first OK if any, close dialogs that stack at start. With
     * none shown, it only waits.
     */
    private fun dismissStartDialogs() = repeat(3) {
        compose.waitForIdle()
        compose.onAllNodesWithText("OK").fetchSemanticsNodes().firstOrNull()?.let { compose.onAllNodesWithText("OK")[0].performClick() }
    }
    private fun click(text: String) {
        // performScrollTo throws when the node has no scrollable parent, so its failure is ignored
        // and the click still happens.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    private fun type(label: String, text: String) {
        // Finds the editable field whose text contains the label. onNode fails if none or several
        // match.
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).apply { runCatching { performScrollTo() } }.performTextInput(text)
        compose.waitForIdle()
    }
    /**
     * Returns false instead of failing an assertion when nothing matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun client(name: String): BusinessClient? = ClientManager.getAllClients().firstOrNull { it.name == name }
    /**
     * Each call takes the next started activity off the shadow's queue, or returns null once it is
     * empty.
     */
    private fun handedOff(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    private fun openTile(tile: String) {
        dismissStartDialogs()
        // Scrolls first, because a tile lower on the Dashboard may be off screen.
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
        // Clearing the search before the chip is tested lets the Draft filter start from the full
        // list.
        compose.onNode(hasSetTextAction() and hasText("0122", substring = true)).performTextClearance()
        // The Draft chip keeps only clients with a draft quote.
        click("Draft")
        assertTrue(shown("Ann Smith"))
        assertFalse(shown("Bob Jones"))
    }

    @Test
    fun leadsTileListsLeadsAddsOneAndPromotesIt() {
        openTile("Leads")
        assertTrue(shown("Carl Lead"))
        assertFalse(shown("Bob Jones"))
        // A lead added from the Leads list opens in its profile, where it is promoted.
        compose.onNodeWithContentDescription("Add lead").performClick()
        compose.waitForIdle()
        type("Contact *", "Dee Lane")
        type("Phone *", "2175550166")
        click("Save")
        click("Continue")
        // A lead saved from the Leads list is stored with isLead true until it is promoted.
        assertTrue(client("Dee Lane")!!.isLead)
        click("Promote to client")
        assertFalse(client("Dee Lane")!!.isLead)
    }

    @Test
    fun addClientSavesAndRefusesBadInput() {
        openTile("Clients")
        compose.onNodeWithContentDescription("Add client").performClick()
        compose.waitForIdle()
        type("Contact *", "Dana White")
        type("Phone *", "2175550144")
        type("Email", "dana@")
        // The ZIP keeps digits only: a letter typed after them does not stay in the field.
        val zip = compose.onNode(hasSetTextAction() and hasText("ZIP code", substring = true))
        type("ZIP code", "62701")
        type("ZIP code", "x")
        // The node was found before typing and still points to the ZIP field.
        zip.assert(hasText("62701"))
        // With the ZIP cleared, the save below depends only on the email.
        zip.performTextClearance()
        click("Save")
        // Saving with "dana@" shows the email error and stores nothing.
        assertTrue(shown("Enter a valid email address."))
        // The field is now found by the partial address it holds, and the domain is appended.
        compose.onNode(hasSetTextAction() and hasText("dana@", substring = true)).performTextInput("mail.example")
        click("Save")
        click("Continue")
        val dana = client("Dana White")!!
        assertEquals("dana@mail.example", dana.email)
        // A new client's ID is five characters long.
        assertEquals(5, dana.id.length)
        assertFalse(dana.isLead)
    }

    @Test
    fun clientDetailEditsArchivesAndDeletes() {
        openTile("Clients")
        click("Bob Jones")
        click("Edit client profile")
        // Without substring, hasText matches only the field whose whole text is this name.
        compose.onNode(hasSetTextAction() and hasText("Bob Jones")).performTextClearance()
        // An empty name can't be saved.
        compose.onNodeWithText("Save client profile").assertIsNotEnabled()
        type("Contact *", "Robert Jones")
        type("ZIP code", "62701")
        type("ZIP code", "x")
        compose.onNode(hasSetTextAction() and hasText("ZIP code", substring = true)).assert(hasText("62701")).performTextClearance()
        click("Save client profile")
        // Only digits are compared, so the stored phone's formatting does not matter, and the
        // phone survives the edit.
        assertEquals("2175550122", client("Robert Jones")!!.contact.filter(Char::isDigit))
        // Archive (confirmed) and restore with the profile's switch.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        click("Archive client")
        assertTrue(client("Robert Jones")!!.isArchived)
        // Switching back restores the client with no confirmation step.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        compose.waitForIdle()
        assertFalse(client("Robert Jones")!!.isArchived)
        click("Delete forever")
        // The second "Delete forever" node is the confirm button. The first is the action already
        // clicked.
        compose.onAllNodesWithText("Delete forever")[1].performClick()
        compose.waitForIdle()
        assertEquals(null, client("Robert Jones"))
    }

    @Test
    fun archivedPaidQuoteStaysStoredAndIsRestored() {
        // A paid, approved, locked quote, added before launch so the profile shows it.
        ClientManager.saveFinalizedQuote(client("Ann Smith")!!, Quote(quoteId = "2000002", clientName = "Ann Smith",
            items = listOf(LineItem("Roof", 1.0, Money.fromDouble(100.0))), isLocked = true, isApproved = true, isPaid = true))
        openTile("Clients")
        click("Ann Smith")
        click("Archive quote")
        // onLast presses the dialog's confirm button rather than the action on the quote.
        compose.onAllNodesWithText("Archive quote").onLast().performClick()
        // Home: the Dashboard's setup check keeps the archived quote.
        repeat(2) { compose.onNodeWithContentDescription("Back").performClick(); compose.waitForIdle() }
        compose.onNode(hasTestTag(UiTestTags.ROUTE_DASHBOARD)).assertExists()
        // The archived quote is still stored with the client, only flagged.
        assertTrue(client("Ann Smith")!!.quotes.single { it.quoteId == "2000002" }.isArchived)
        // With "Show archive and empty quotes" on, the profile lists it and restores it.
        ClientManager.registryManager!!.settings.showArchivedClientsAndQuotes = true
        openTile("Clients")
        click("Ann Smith")
        click("Restore quote")
        assertFalse(client("Ann Smith")!!.quotes.single { it.quoteId == "2000002" }.isArchived)
    }

    @Test
    fun unarchivingAClientIsRefusedAtThePlansClientCap() {
        openTile("Clients")
        click("Bob Jones")
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        click("Archive client")
        // Basic allows 20 active profiles: Ann, the lead and 18 more fill it, so Bob can't come back.
        (1..18).forEach {
            // 'A' + it gives each name its own letter, and the phone suffix is padded to two
            // digits, so none of the 18 clash as duplicates.
            val r = ClientManager.saveClient(name = "Client ${'A' + it}", street = "", city = "", state = "", zipCode = "", contact = "21755502${"%02d".format(it)}", email = "", bypassNewClientTierGate = true)
            // The result string is the failure message, so a refused save shows its reason.
            assertTrue(r, r.startsWith("SUCCESS"))
        }
        // The tier is lowered only after the 18 extra clients are saved. runOnIdle makes the
        // change on the UI thread once it is idle.
        compose.runOnIdle { setTierByTest(UserTier.BASIC) }
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        // Polls for up to 5 seconds for the refusal message, since it appears only after the
        // switch is tapped.
        compose.waitUntil(5_000) { shown("You’ve reached your client limit on this plan. Upgrade under Settings → Your plan to add more.") }
        // The refusal leaves the stored client archived.
        assertTrue(client("Bob Jones")!!.isArchived)
    }

    @Test
    fun clientDetailOpensTheClientsSchedule() {
        openTile("Clients")
        click("Ann Smith")
        click("Calendar")
        // The Calendar opens in booking mode for this client.
        assertTrue(shown("Scheduling options"))
    }

    @Test
    fun clientDetailTextsTheClient() {
        openTile("Clients")
        click("Ann Smith")
        click("Text")
        type("Message", "On my way")
        click("Send")
        val sms = handedOff()!!
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The URI holds the client's phone digits, and the typed message travels in sms_body.
        assertEquals("smsto:2175550111", sms.dataString)
        assertEquals("On my way", sms.getStringExtra("sms_body"))
    }

    @Test
    fun privateNotesUnlockWithDeviceAuthentication() {
        openTile("Clients")
        click("Ann Smith")
        val locked = "Private notes: Tap to unlock secure notes"
        assertFalse(shown("Gate code 4411"))
        // A cancelled prompt leaves the notes locked, with the code's message.
        click(locked)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        compose.waitForIdle()
        // The toast text is the app's own wording for a canceled prompt, not the "Cancelled" error
        // string passed to the prompt.
        assertEquals("Verification was canceled. Try again when you’re ready.", ShadowToast.getTextOfLatestToast())
        assertFalse(shown("Gate code 4411"))
        click(locked)
        // A successful session shows the note that the canceled attempt kept hidden.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertTrue(shown("Gate code 4411"))
    }

    @Test
    fun jobPhotoAttachedOpensInAViewerAndGoesWithItsQuote() {
        openTile("Clients")
        click("Ann Smith")
        // Quote cards show the number with a # prefix, so the match is on a substring.
        compose.onNodeWithText("#2000001", substring = true).performScrollTo().performClick()
        click("+ Add before/after photos")
        // The photo picker was started for a result. Its intent is answered with a file URI to a
        // 64-byte file.
        val pick = shadowOf(compose.activity).nextStartedActivityForResult.intent
        val source = File(compose.activity.cacheDir, "before.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(compose.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        compose.waitForIdle()
        // single() shows exactly one photo was stored, and it is linked to the quote that was
        // opened.
        val photo = client("Ann Smith")!!.jobPhotos.single()
        assertEquals("2000001", photo.linkedQuoteId)
        val stored = JobPhotoStorage.fileFor(compose.activity, client("Ann Smith")!!.id, photo)
        assertTrue(stored.exists())
        // Sent as a semantics action, so the click does not need the node to be fully displayed.
        compose.onNodeWithContentDescription("Open photo").performSemanticsAction(SemanticsActions.OnClick)
        // Skips other started activities until it reaches the chooser, then unwraps the VIEW
        // intent inside it.
        val view = generateSequence { handedOff() }.first { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Deleting the quote (from its locked view) removes its photos.
        click("LOCK QUOTE")
        compose.onNodeWithContentDescription("Delete quote").performSemanticsAction(SemanticsActions.OnClick)
        click("Delete")
        // Deleting the quote also removes its photo records from the client.
        assertTrue(client("Ann Smith")!!.jobPhotos.isEmpty())
        // The stored file is removed from disk too, not only the record.
        assertFalse(stored.exists())
    }

    @Test
    fun emptyNameBadEmailAndDuplicateIdentityAreRefused() {
        fun save(name: String, email: String, contact: String) = ClientManager.saveClient(
            name = name, street = "", city = "", state = "", zipCode = "", contact = contact, email = email, bypassNewClientTierGate = true,
        )
        // Refusals come back as message strings from saveClient, not as exceptions.
        assertEquals("Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed).", save("", "", "2175550155"))
        assertEquals("Enter a valid email address for this client.", save("Eve Stone", "eve@", "2175550155"))
        // Digits past ten are not cut off to make a number valid.
        assertEquals("Enter a valid 10-digit US phone number for the primary contact.", save("Eve Stone", "", "217555015599"))
        // The email, name and business name all match the seeded second client, so the save is
        // refused as a duplicate.
        assertEquals(
            "A client with this email, contact name, and business name already exists. Change one of them or open the existing record.",
            save("Bob Jones", "bob@mail.example", "2175550122"),
        )
        // The add form keeps Save off for the same identity.
        openTile("Clients")
        compose.onNodeWithContentDescription("Add client").performClick()
        compose.waitForIdle()
        type("Contact *", "Bob Jones")
        type("Phone *", "2175550122")
        type("Email", "bob@mail.example")
        // Save is already disabled for the duplicate identity, before any save is attempted.
        compose.onNodeWithText("Save").assertIsNotEnabled()
    }
}
