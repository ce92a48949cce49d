package com.welbelix.solsaza

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.solsaza.core.UserTier
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuoteStatus
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.billing.DeliveryTaxZone
import com.solsaza.logic.billing.DiscountKeys
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.billing.TaxDeliveryMatrix
import com.solsaza.logic.billing.TaxDeliveryMatrixStore
import com.solsaza.logic.billing.TaxJurisdictionEntry
import com.solsaza.logic.financial.PaymentMethod
import com.solsaza.logic.financial.QuoteFinancialBridge
import com.solsaza.logic.model.Money
import com.solsaza.ui.UiCopyQuote
import java.time.Duration
import java.time.LocalDate
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.dochost.DocumentHostStandIn

/**
 * Robolectric lays a Compose Dialog that holds a text field out without end on the tall screen (a plain
 * material3 Dialog with an OutlinedTextField does the same), so the tests whose dialogs hold a text field
 * (payment, refund, catalog item) run on Robolectric's default screen.
 */
private const val TEXT_DIALOG_SCREEN = "w320dp-h470dp"

/** Robolectric's geocoder finds nothing for a fresh Geocoder; here every address lies in Springfield, IL. */
@Implements(Geocoder::class)
class SpringfieldGeocoder {
    /**
     * This shadows the listener form of the lookup. Whatever the name, it answers at once with one
     * address at the same coordinates, so the business and any client fall at one point.
     */
    @Implementation
    protected fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(mutableListOf(Address(Locale.US).apply { latitude = 39.80; longitude = -89.65 }))
}

/** The quote editor: create and edit, lifecycle with undo, duplicate, delete, milestones, catalog, invoice, payments, refund. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class QuoteEditorTest {
    /**
     * The default qualifiers above give a tall screen, so most of the editor fits without
     * scrolling.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * BehindExpiry runs first, so the seed is stored before the activity starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedOneClientBusiness() }).around(compose)

    /**
     * The ISO date (yyyy-MM-dd) is the format the quote's date fields take, such as approvedAt.
     */
    private val today = LocalDate.now().toString()

    private fun click(text: String) {
        // This takes the first node with the text, so a duplicated label resolves to its earliest
        // node. Scrolling is attempted and its failure ignored, because nodes outside a scroll
        // container can't scroll. The click is a semantics action, not a touch.
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }
    private fun clickIcon(description: String) {
        // This needs exactly one node with the description; two or none fail.
        compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }
    /** Clicks [text] with the clock held, so [check] sees the app's passing message on screen. */
    private fun clickAndSeeMessage(text: String, check: () -> Boolean): Boolean {
        // With auto-advance off, a timed message cannot expire during the check. Ten frames are
        // enough for it to appear.
        compose.mainClock.autoAdvance = false
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)
        repeat(10) { compose.mainClock.advanceTimeByFrame() }
        // The clock is restored after the check has run, so a false result still leaves later
        // steps with a running clock.
        return check().also { compose.mainClock.autoAdvance = true; compose.waitForIdle() }
    }
    /** Runs the main looper's and the compose clocks until [done]: the email hand-off waits on them while IO threads work. */
    private fun awaitEmailHandoff(done: () -> Boolean) {
        // This is a wall-clock cap of 30 s. On timeout the loop just stops, and the caller's next
        // assertion fails instead.
        val until = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            compose.mainClock.advanceTimeBy(200)
            // The short sleep gives the IO threads room to finish between the clock steps.
            Thread.sleep(5)
        }
    }
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun ann() = ClientManager.getAllClients().first { it.name == "Ann Smith" }
    private fun quote(id: String = "2000001"): Quote? = ann().quotes.firstOrNull { it.quoteId == id }
    /**
     * Any quote other than the seeded one counts as new, so each test that uses it creates at most
     * one.
     */
    private fun newQuote(): Quote? = ann().quotes.firstOrNull { it.quoteId != "2000001" }
    /**
     * These are platform dialogs, not Compose ones, so their message is read from the standard
     * message TextView.
     */
    private fun dialogMessages() = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<TextView>(android.R.id.message)?.text?.toString() }
    /**
     * Indexes count every text input on screen in semantics order, so adding or hiding a field
     * shifts them.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /** Stores the seeded quote 2000001 changed by [change], then opens it in the editor from the client's profile. */
    private fun openSeededQuote(change: (Quote) -> Quote = { it }) {
        compose.pressStartDialogsOk()
        // The changed copy is stored under the same id before the editor opens, so the editor
        // loads it.
        ClientManager.saveFinalizedQuote(ann().id, change(quote()!!))
        click("Clients")
        click("Ann Smith")
        // The profile lists a quote as "#id · total"; the seeded one totals $108.25.
        click("#2000001 · $108.25")
    }

    @Test
    fun editorWindowIsSecureAgainstScreenshots() {
        compose.pressStartDialogsOk()
        click("Clients")
        click("Ann Smith")
        click("New quote")
        assertTrue(compose.activity.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    @Test
    fun newQuoteSavesItsTotalAndUndoesApproval() {
        compose.pressStartDialogsOk()
        click("Clients")
        click("Ann Smith")
        click("New quote")
        click(UiCopyQuote.addAnotherItem)
        compose.onNode(hasSetTextAction() and hasText("Description", substring = true)).performTextInput("Gutter repair")
        compose.onNode(hasSetTextAction() and hasText("Qty:", substring = true)).performTextInput("2")
        // 2 × 100 = 200 plus 8.25% default tax of 16.50 gives the 216.50 asserted below.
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
        // Undo only reverts the approval; the total must still read 216.50.
        click("Undo")
        compose.waitUntil(5_000) { !newQuote()!!.isApproved }
        assertEquals(Money.fromDouble(216.50), newQuote()!!.grandTotal)
    }

    @Test
    fun threeLinesWithADiscountShowTheCodesTotalsThenReopenForEditing() {
        compose.pressStartDialogsOk()
        // The discount rate is stored in the registry before the editor opens, so the Senior chip
        // applies 10%.
        ClientManager.registryManager!!.saveData(DiscountKeys.SENIOR_DISCOUNT, "0.10")
        click("Clients")
        click("Ann Smith")
        click("New quote")
        repeat(4) { click(UiCopyQuote.addAnotherItem) }
        // Each line holds description, quantity, price and cost fields, in that order.
        field(0).performTextInput("Gutter repair"); field(1).performTextInput("2"); field(2).performTextInput("100")
        field(4).performTextInput("Haul away"); field(5).performTextInput("1"); field(6).performTextInput("50")
        compose.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick) // line 2 not taxable
        // Line 3 has a price but no description, and a zero quantity; line 4 stays empty.
        field(9).performTextInput("0"); field(10).performTextInput("30")
        click("Senior")
        // A zero quantity counts nothing in the totals and stops the save with the code's message.
        listOf("$250.00", "-$25.00", "$14.85", "$239.85").forEach { assertTrue(it, shown(it)) }
        clickIcon("Save quote")
        assertTrue(shown(UiCopyQuote.lineQtyInvalid))
        // The refused save stored nothing.
        assertNull(newQuote())
        field(9).performTextReplacement("1")
        // 280.00 less 10% is 252.00; tax 8.25% on the discounted taxable 207.00 is 17.08.
        listOf("$280.00", "-$28.00", "$17.08", "$269.08").forEach { assertTrue(it, shown(it)) }
        clickIcon("Save quote")
        val saved = newQuote()!!
        assertEquals(Money.fromDouble(269.08), saved.grandTotal)
        // The line without description is kept blank; the empty line is dropped.
        assertEquals(listOf("Gutter repair", "Haul away", ""), saved.items.map { it.description })
        // A successful save locks the quote, which is why it must be unlocked before editing.
        assertTrue(saved.isLocked)
        // Reopened from the profile, unlocked and edited: three gutter repairs.
        clickIcon("Back")
        click("#${saved.quoteId} · $269.08")
        click(UiCopyQuote.unlockForEditing)
        click(UiCopyQuote.unlockConfirm)
        field(1).performTextReplacement("3")
        clickIcon("Save quote")
        // 300 + 50 + 30 = 380 less 10% is 342. Tax is 8.25% of 297 (330 × 0.9), which is 24.50, so
        // the total is 366.50.
        assertEquals(Money.fromDouble(366.50), newQuote()!!.grandTotal)
        assertEquals(3.0, newQuote()!!.items[0].quantity, 0.0)
    }

    @Test
    fun duplicateIsRefusedAtTheQuoteCapThenOpensANewDraft() {
        // Ten active quotes on Basic: the duplicate is refused and nothing is saved.
        (2..10).forEach { ClientManager.saveFinalizedQuote(ann().id, Quote(quoteId = "30000$it", clientName = "Ann Smith", items = listOf(LineItem("Work", 1.0, Money.fromDouble(10.0))))) }
        openSeededQuote { it.copy(isLocked = true) }
        // The tier drops only after the editor is open, so the refusal comes from the duplicate
        // action itself.
        compose.runOnIdle { setTierByTest(UserTier.BASIC) }
        clickIcon(UiCopyQuote.duplicateAsNewQuote)
        assertTrue(clickAndSeeMessage(UiCopyQuote.duplicateAsNewQuote) { shown("You’ve reached your active quote limit on this plan.") })
        // Still ten quotes, so the refused duplicate stored nothing.
        assertEquals(10, ann().quotes.size)
        // A new quote from the profile is refused the same way.
        clickIcon("Back")
        assertTrue(clickAndSeeMessage("New quote") { shown("You’ve reached your active quote limit on this plan.") })
        // No line editor appeared, so the refused new quote opened no editor.
        assertFalse(shown(UiCopyQuote.addAnotherItem))
        compose.runOnIdle { setTierByTest(UserTier.PREMIUM) }
        click("#2000001 · $108.25")
        clickIcon(UiCopyQuote.duplicateAsNewQuote)
        // Ten seconds on the clock let the two refusal messages expire, so only the copy's message
        // can match.
        compose.mainClock.advanceTimeBy(10_000) // the two refusal messages run out first
        // The copy opens in a new editor under its own number, and its "New quote … created." message stays on
        // screen after the shell's refresh right before it.
        fun copy() = ann().quotes.single { it.quoteId !in (listOf("2000001") + (2..10).map { "30000$it" }) }
        assertTrue(clickAndSeeMessage(UiCopyQuote.duplicateAsNewQuote) { shown(UiCopyQuote.duplicateAsNewQuoteSnackbar(copy().quoteId)) })
        val copy = copy()
        assertEquals(listOf("Work"), copy.items.map { it.description })
        assertTrue(shown(UiCopyQuote.quoteIdLine(copy.quoteId)))
    }

    @Test
    fun anApprovedQuoteIsNotDeletedButADeclinedOneIs() {
        openSeededQuote { it.copy(isLocked = true, isApproved = true, approvedAt = today) }
        clickIcon(UiCopyQuote.deleteQuote)
        click("Delete")
        // The refusal arrives as a platform dialog, and the quote stays stored.
        assertTrue(dialogMessages().contains("This quote can no longer be deleted. Archive it instead."))
        assertNotNull(quote())
        // Declining the approved quote is what makes the second delete go through.
        click(UiCopyQuote.markDeclined)
        clickIcon(UiCopyQuote.deleteQuote)
        click("Delete")
        assertNull(quote())
    }

    @Test
    fun milestonesSplitTheTotalAndRebalanceWhenItChanges() {
        openSeededQuote()
        click("Set up milestones")
        // Setting up milestones starts with Deposit and Progress payment rows.
        assertTrue(shown("Deposit") && shown("Progress payment"))
        // A new price leaves the schedule short of the total until it is split again.
        field(2).performTextReplacement("200")
        compose.waitForIdle()
        click("Split evenly from quote total")
        clickIcon("Save quote")
        val saved = quote()!!
        assertEquals(3, saved.paymentMilestones.size)
        // The three amounts must add to the full 216.50, so the split leaves no rounding cent
        // behind.
        assertEquals(Money.fromDouble(216.50), saved.paymentMilestones.fold(Money.zero()) { a, m -> a + m.amount })
        // The deposit is the next action; once paid its row stays read-only in the reopened editor, also across a save.
        click("RECORD DEPOSIT")
        // Recording the deposit receives exactly the first milestone's amount.
        assertEquals(saved.paymentMilestones[0].amount, quote()!!.amountReceived)
        click(UiCopyQuote.unlockForEditing)
        click(UiCopyQuote.unlockConfirm)
        assertEquals(1, compose.onAllNodesWithText("Paid").fetchSemanticsNodes().size)
        // The paid Deposit row has no editable field left, while the Progress payment row stays
        // editable.
        assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("Deposit")).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("Progress payment")).fetchSemanticsNodes().isNotEmpty())
        clickIcon("Save quote")
        // Saving after the unlock keeps the deposit's paid date.
        assertNotNull(quote()!!.paymentMilestones[0].paidAt)
    }

    @Test
    @Config(qualifiers = TEXT_DIALOG_SCREEN)
    fun catalogItemAddedOnTheCatalogScreenFillsAQuoteLine() {
        compose.openFromDashboard("Item Catalog")
        // This matches unlabelled icon buttons: clickable, not a text field, no content
        // description, not a toggle.
        val iconOnly = hasClickAction() and !hasSetTextAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ToggleableState)
        // Inside the item dialog, index 1 leads to the discard prompt for a changed form, and
        // index 0 stores the item.
        fun dialogIcon(i: Int) { compose.onAllNodes(iconOnly and hasAnyAncestor(isDialog()))[i].performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }
        fun add() { compose.onAllNodes(iconOnly)[0].performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }
        // A changed form asks before it is thrown away.
        add()
        compose.onNode(hasSetTextAction() and hasText("Item name", substring = true)).performTextInput("Scrap")
        dialogIcon(1)
        click("Discard")
        add()
        compose.onNode(hasSetTextAction() and hasText("Item name", substring = true)).performTextInput("gutter guard")
        compose.onNode(hasSetTextAction() and hasText("Base price", substring = true)).performTextInput("25")
        dialogIcon(0)
        // The lower-case "gutter guard" entered above is stored and shown as "Gutter Guard".
        assertTrue(shown("Gutter Guard"))
        assertEquals(listOf("Gutter Guard"), ClientManager.itemCatalogManager!!.getAllItems().map { it.name })
        clickIcon("Back")
        click("Clients")
        click("Ann Smith")
        click("New quote")
        click(UiCopyQuote.addAnotherItem)
        clickIcon("Quick pick for this line")
        // The quick-pick entry shows the name, two spaces, then the price.
        click("Gutter Guard  $25.00")
        clickIcon("Save quote")
        assertEquals(listOf("Gutter Guard" to Money.fromDouble(25.0)), newQuote()!!.items.map { it.description to it.unitPrice })
    }

    @Test
    fun finalInvoiceGivesTheQuoteItsInvoiceNumber() {
        // The quote is approved and the job done but no invoice sent yet, so FINAL INVOICE is the
        // next action.
        openSeededQuote { it.copy(isLocked = true, isApproved = true, approvedAt = today, jobCompletedAt = today) }
        click("FINAL INVOICE")
        // Host down: the PDF step, then mailto.
        awaitEmailHandoff { quote()!!.invoiceSentAt != null }
        assertNotNull(quote()!!.invoiceNumber)
        // With the document host down, the invoice goes out through the mailto fallback.
        val email = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The subject comes URL-encoded in the mailto data, with %20 for its spaces.
        assertTrue(email.dataString, email.dataString!!.contains("subject=Invoice%20${quote()!!.invoiceNumber}"))
        assertEquals(QuoteStatus.INVOICE_SENT, QuoteStatusRegistry.getQuoteStatus(quote()!!))
    }

    @Test
    @Config(qualifiers = TEXT_DIALOG_SCREEN)
    fun partialPaymentThenPaidInFull() {
        openSeededQuote { it.copy(isLocked = true, isApproved = true, approvedAt = today, jobCompletedAt = today, invoiceSentAt = today) }
        click(UiCopyQuote.markPartialPaid)
        compose.onNode(hasSetTextAction() and hasText("Payment amount", substring = true)).performTextReplacement("40")
        // The first selectable option in the dialog is Cash, as the ledger check confirms.
        compose.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[0].performSemanticsAction(SemanticsActions.OnClick) // Cash
        click("Confirm")
        val partial = quote()!!
        assertEquals(QuoteStatus.PARTIAL_PAID, QuoteStatusRegistry.getQuoteStatus(partial))
        assertEquals(Money.fromDouble(40.0), partial.amountReceived)
        // A partial payment sets the balance due 30 days after today.
        assertEquals(LocalDate.now().plusDays(30).toString(), partial.balanceDueBy)
        assertEquals(PaymentMethod.CASH, partial.paymentLedger.single().method)
        click("RECORD PAYMENT")
        // The payment dialog is confirmed without typing an amount, and 108.25 received shows that
        // the remaining 68.25 was recorded.
        click("Confirm")
        assertTrue(quote()!!.isPaid)
        assertEquals(Money.fromDouble(108.25), quote()!!.amountReceived)
    }

    @Test
    @Config(qualifiers = TEXT_DIALOG_SCREEN)
    fun paidInFullOpensTheReceiptEmail() {
        val host = DocumentHostStandIn().start()
        try {
            openSeededQuote { it.copy(isLocked = true, isApproved = true, approvedAt = today, jobCompletedAt = today, invoiceSentAt = today) }
            click("RECORD PAYMENT")
            click("Confirm")
            awaitEmailHandoff { quote()!!.receiptSentToCustomerAt != null }
            assertTrue(quote()!!.isPaid)
            assertNotNull(quote()!!.receiptSentToCustomerAt)
            val email = shadowOf(compose.activity.application).nextStartedActivity
            // The link's "?t=" arrives URL-encoded as %3F and %3D, followed by the single stored
            // document's view token.
            assertTrue(email.dataString!!.contains("view.php%3Ft%3D" + host.documents.values.single().viewToken))
        } finally {
            host.stop()
        }
    }

    @Test
    @Config(qualifiers = TEXT_DIALOG_SCREEN)
    fun refundOnAPaidQuote() {
        // The quote is stored already paid in full, so RECORD REFUND is offered.
        openSeededQuote { QuoteFinancialBridge.recordPaidInFull(it.copy(isLocked = true, isApproved = true, approvedAt = today), ann().id, today) }
        click("RECORD REFUND")
        compose.onNode(hasSetTextAction() and hasText("Refund", substring = true)).performTextReplacement("20")
        click("Record")
        assertEquals(Money.fromDouble(20.0), quote()!!.amountRefunded)
        // A later payment smaller than the refund leaves a balance, on the quote and on its invoice.
        for (q in listOf(quote()!!, quote()!!.copy(invoiceSentAt = today))) {
            // After the 20 refund, 108.25 − 20 + 10 = 98.25 is received, short of 108.25. That
            // holds with or without a sent invoice.
            assertFalse(QuoteFinancialBridge.applyPaymentToQuote(q, ann().id, Money.fromDouble(10.0), today, today).isPaid)
        }
    }

    @Test
    @Config(shadows = [SpringfieldGeocoder::class])
    fun deliveryZoneTaxPricesANewQuoteForAClientInsideTheZone() {
        compose.pressStartDialogsOk()
        // A circle as Settings adds it: centered on the business address, 10 miles, the first jurisdiction.
        ProfileManager.saveProfile(ProfileManager.profile.copy(street = "9 Shop Rd", city = "Springfield", state = "IL"))
        // A 10-mile zone tied to the 10% "city" jurisdiction. The shadowed geocoder puts business
        // and client at the same point, so the client lies inside the zone.
        TaxDeliveryMatrixStore.save(
            ClientManager.registryManager,
            TaxDeliveryMatrix(
                enabled = true,
                jurisdictions = listOf(TaxJurisdictionEntry("city", "City", 0.10)),
                zones = listOf(DeliveryTaxZone("z", "Delivery area", 0.0, 0.0, 10.0, "city", centerFromBusinessAddress = true)),
            ),
        )
        click("Clients")
        click("Ann Smith")
        click("New quote")
        click(UiCopyQuote.addAnotherItem)
        field(0).performTextInput("Work"); field(2).performTextInput("100")
        // The zone's rate arrives after geocoding, so the test waits for the taxed total: 100 plus
        // 10% is 110.00.
        compose.waitUntil(5_000) { shown("$110.00") }
        assertTrue(shown("$10.00"))
        clickIcon("Save quote")
        // The saved quote carries the zone's rate instead of the default 8.25%.
        assertEquals(0.10, newQuote()!!.config.salesTaxRate, 0.0)
        assertEquals(Money.fromDouble(110.0), newQuote()!!.grandTotal)
    }

    @Test
    fun downPaymentIsRecordedAsTheDeposit() {
        openSeededQuote()
        // 25% of the seeded 108.25 is 27.0625, which rounds to the 27.06 asserted below.
        compose.onNode(hasSetTextAction() and hasText("Down payment", substring = true)).performTextInput("25")
        clickIcon("Save quote")
        assertEquals(25.0, quote()!!.downPaymentPercentage, 0.0)
        assertTrue(shown("25%"))
        // The deposit records the down payment's amount and stamps depositReceivedAt.
        click("RECORD DEPOSIT")
        assertEquals(Money.fromDouble(27.06), quote()!!.amountReceived)
        assertNotNull(quote()!!.depositReceivedAt)
    }

    @Test
    fun aFailedSaveShowsTheCodesMessageAndKeepsTheEditorOpen() {
        compose.pressStartDialogsOk()
        click("Clients")
        click("Ann Smith")
        click("New quote")
        click(UiCopyQuote.addAnotherItem)
        field(0).performTextInput("Work"); field(2).performTextInput("100")
        // The client is removed while the editor is open (e.g. from another screen).
        val id = ann().id
        // The deletion runs on the main thread while the editor stays open, so the save finds the
        // client missing.
        compose.runOnIdle { ClientManager.deleteClient(id) }
        clickIcon("Save quote")
        assertTrue(shown("Couldn't save quote") && shown("that client isn’t in the list anymore"))
        // The failed save keeps the editor and the typed line on screen.
        assertTrue(shown(UiCopyQuote.addAnotherItem) && shown("Work"))
    }

    @Test
    @Config(qualifiers = TEXT_DIALOG_SCREEN)
    fun catalogSearchFiltersByNameAndEditKeepsTheItem() {
        compose.pressStartDialogsOk()
        val catalog = ClientManager.itemCatalogManager!!
        catalog.addItem("Gutter Guard", Money.fromDouble(25.0))
        catalog.addItem("Paint", Money.fromDouble(40.0))
        compose.openFromDashboard("Item Catalog")
        // The search is typed in lower case and matches "Gutter Guard", so the filter ignores case
        // and matches part of a name.
        compose.onNode(hasSetTextAction()).performTextInput("gut")
        compose.waitForIdle()
        assertTrue(shown("Gutter Guard"))
        assertFalse(shown("Paint"))
        val iconOnly = hasClickAction() and !hasSetTextAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ToggleableState)
        // The card's edit icon is the first unlabelled icon, because the list precedes the top bar
        // in semantics order.
        compose.onAllNodes(iconOnly)[0].performSemanticsAction(SemanticsActions.OnClick) // the card's edit icon (the list comes before the top bar)
        compose.waitForIdle()
        compose.onNode(hasSetTextAction() and hasText("Base price", substring = true)).performTextReplacement("30")
        // The first unlabelled icon inside the dialog stores the edit.
        compose.onAllNodes(iconOnly and hasAnyAncestor(isDialog()))[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // The edit changed only the price. The item keeps its name and place, and the other item
        // is untouched.
        assertEquals(listOf("Gutter Guard" to Money.fromDouble(30.0), "Paint" to Money.fromDouble(40.0)), catalog.getAllItems().map { it.name to it.basePrice })
        assertTrue(shown("$30.00"))
    }
}
