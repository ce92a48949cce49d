/*
 * Exercises the quote delivery paths: hosted-link email, receipt email, approval-pack share, print
 * handoff and SMS, plus a refusal reached through the quote editor. Each test seeds one profile,
 * one client with a finalized quote Q1 and an empty upload session cache, then runs a delivery
 * function on the main thread through onMain. Where a DocumentHostStandIn is running, the document
 * it received supplies the view token that the handed-off intent must carry; with no host, email
 * falls back to mailto with a dialog and clipboard note. handedOff drains the started activities
 * so each test sees only its own intents. HostedLinkWarmupTest keeps one host up for its whole
 * class to catch the upload session prewarmed at app start.
 */
package com.welbelix.solsaza

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.QuoteEmailHandoffOutcome
import com.solsaza.logic.model.Money
import com.solsaza.network.Nivo78UploadSessionCache
import com.solsaza.ui.UiCopyQuote
import com.welbelix.solsaza.delivery.PdfFilePrintHandoff
import com.welbelix.solsaza.doc.HostedLinkStartupWarmup
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.dochost.DocumentHostStandIn

/** Sending a quote's documents: hosted link email (through the document host stand-in), fallbacks, print, SMS. */
@RunWith(RobolectricTestRunner::class)
class DeliveryTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The seeding block goes to BehindExpiry, which is the outer rule and so wraps the compose
     * rule that launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry {
        ProfileManager.saveProfile(BusinessProfile(ownerName = "Jordan Rivera", businessName = "Rivera Repairs", phone = "2175550100", email = "jordan@mail.example"))
        val cid = ClientManager.saveClient(
            name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
            contact = "2175550111", email = "ann@mail.example", bypassNewClientTierGate = true,
        ).substringAfter("ID: ").trim()
        // Money counts hundredths here: 45_000 is shown as 450.00 in the SMS body checked below.
        ClientManager.saveFinalizedQuote(cid, Quote(quoteId = "Q1", clientName = "Ann Smith", items = listOf(LineItem("Gutter repair", 1.0, Money(45_000)))))
        // Each test starts without a cached upload session.
        Nivo78UploadSessionCache.clear()
    }).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<SolsaZaApp>()
    /**
     * single throws unless exactly one client and one quote exist, which the seeding guarantees.
     */
    private val client: BusinessClient get() = ClientManager.getAllClients().single()
    private val quote: Quote get() = client.quotes.single()

    /** Runs [block] on the main thread, letting the main looper's clock run while the host's IO threads work. */
    private fun <T> onMain(block: suspend () -> T): T {
        // Stays null until the block ends; runCatching holds any exception so getOrThrow rethrows
        // it on the test thread.
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main.immediate).launch { result = runCatching { block() } }
        val looper = shadowOf(Looper.getMainLooper())
        val until = System.currentTimeMillis() + 60_000
        // Advances the main looper 200 ms per turn and sleeps 5 ms so background threads can
        // progress; after 60 seconds of wall time the loop stops and the unwrap below throws if
        // the block never finished.
        while (result == null && System.currentTimeMillis() < until) {
            looper.idleFor(Duration.ofMillis(200))
            Thread.sleep(5)
        }
        return result!!.getOrThrow()
    }

    /** Every intent handed to the host since the last call, chooser wrappers opened. */
    private fun handedOff(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }
        .map { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else it }
        .toList()

    /**
     * Joins EXTRA_TEXT, the decoded data URI and sms_body, so one check finds the text wherever a
     * handoff put it, be it a share, a mailto URI or an SMS.
     */
    private fun Intent.text() = listOfNotNull(getStringExtra(Intent.EXTRA_TEXT), dataString?.let(Uri::decode), getStringExtra("sms_body")).joinToString("\n")
    /**
     * Falls back to the subject= parameter of a mailto URI: "mailto:x?subject=Quote%20Q1&body=…"
     * gives "Quote Q1".
     */
    private fun Intent.subject() = getStringExtra(Intent.EXTRA_SUBJECT) ?: dataString?.substringAfter("subject=", "")?.substringBefore("&")?.let(Uri::decode)

    /**
     * All shown dialogs, not only the latest, so an earlier error message is still found.
     */
    private fun dialogMessages(): List<String> = ShadowDialog.getShownDialogs().mapNotNull { d: Dialog ->
        d.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    @Test
    fun emailsQuoteWithItsHostedViewLink() {
        // The host is stopped in finally so a failed assertion does not leave it running.
        val host = DocumentHostStandIn().start()
        try {
            val outcome = onMain { deliverBillingQuoteByEmail(compose.activity, quote, client, "ann@mail.example", null, "Dec 15, 2026") }
            assertEquals(QuoteEmailHandoffOutcome.LinkDelivered, outcome)
            val doc = host.documents.values.single()
            assertEquals("Q1", doc.quoteId)
            assertTrue(doc.html.contains("Gutter repair"))
            // The URL the link must contain; fetching it must return the same HTML the host
            // stored.
            val viewUrl = "http://127.0.0.1:8765/n78ops/doc/view.php?t=${doc.viewToken}"
            val email = handedOff().single()
            assertTrue(email.text(), email.text().contains(viewUrl))
            assertEquals("Quote Q1", email.subject())
            assertEquals(doc.html, URL(viewUrl).readText())
        } finally {
            host.stop()
        }
    }

    @Test
    fun withTheHostDownTheEmailFallsBackAndSaysWhy() {
        // No host is started here, so the link step fails and the flow falls back.
        val outcome = onMain { deliverBillingQuoteByEmail(compose.activity, quote, client, "ann@mail.example", null, "Dec 15, 2026") }
        // WebView does not render under Robolectric: the PDF step writes its source HTML, then gives way to mailto.
        assertTrue(File(app.cacheDir, "exports").listFiles()!!.any { it.name.endsWith(".src.html") && it.readText().contains("Gutter repair") })
        assertEquals(QuoteEmailHandoffOutcome.MailtoOnly, outcome)
        assertTrue(dialogMessages().toString(), dialogMessages().any { it.startsWith("Network error while creating the secure web link.") && it.endsWith("Opening email with a PDF instead.") })
        val email = handedOff().single()
        assertTrue(email.text().contains("PDF could not be attached automatically"))
        // The fallback note is also placed on the clipboard.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("PDF could not be attached automatically"))
    }

    @Test
    fun receiptEmailAfterPaymentCarriesTheReceiptLink() {
        val host = DocumentHostStandIn().start()
        try {
            // A paid copy of the seeded quote selects the receipt path.
            val paid = quote.copy(isPaid = true)
            val outcome = onMain { deliverReceiptByEmail(compose.activity, paid, client, "ann@mail.example", "Dec 15, 2026") }
            assertEquals(QuoteEmailHandoffOutcome.LinkDelivered, outcome)
            val doc = host.documents.values.single()
            println("receipt kind=${doc.fields["documentKind"]}")
            val email = handedOff().single()
            assertTrue(email.text().contains(doc.viewToken))
            assertTrue(email.subject()!!.contains("Receipt", ignoreCase = true))
        } finally {
            host.stop()
        }
    }

    @Test
    fun printRendersThePdfThenHandsItToThePrintApp() {
        // The render step runs as far as Robolectric's WebView lets it: the source HTML is written, no PDF.
        assertFalse(onMain { printQuoteOrInvoiceDocument(compose.activity, quote, client, "Dec 15, 2026", CustomerEmailKind.QUOTE) })
        assertTrue(File(app.cacheDir, "exports").listFiles()!!.any { it.name.endsWith(".src.html") })
        assertTrue(handedOff().isEmpty())
        // A PDF in the cache goes to an installed HP print app.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.hp.smart" })
        val pdf = File(app.cacheDir, "exports/Quote_Q1.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        // Returns true once a print app is installed and the file exists.
        assertTrue(PdfFilePrintHandoff.printPdfFile(compose.activity, pdf, "Quote_Q1", "Print with HP or another app…"))
        val print = handedOff().single()
        assertEquals("com.hp.smart", print.`package`)
        assertEquals("application/pdf", print.type)
        val uri = print.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // The stream URI must read back the exact bytes written to the cache file.
        assertEquals("%PDF-1.4\n%%EOF\n", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun approvalPackShareCarriesTheHostedLink() {
        val host = DocumentHostStandIn().start()
        try {
            onMain { deliverApprovalPackShare(compose.activity, quote, client, "Dec 15, 2026") }
            val doc = host.documents.values.single()
            val share = handedOff().single()
            assertTrue(share.text().contains(doc.viewToken))
            assertEquals("Quote — please review & approve Q1", share.subject())
        } finally {
            host.stop()
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun anEmptyClientEmailIsRefusedWithTheCodesMessage() {
        // Through the editor: the locked quote of a client without an email address is not sent.
        ClientManager.updateClient(client.copy(email = ""))
        compose.pressStartDialogsOk()
        for (label in listOf("Clients", "Ann Smith", "#Q1", "LOCK QUOTE", UiCopyQuote.sendEmailQuote)) {
            // Scrolling is attempted but not required, since some nodes cannot scroll; the click
            // goes through the semantics OnClick action.
            compose.onAllNodes(hasText(label, substring = true))[0].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForIdle()
        }
        compose.onNodeWithText(UiCopyQuote.deliveryNotReady).assertExists()
        // Refusal means no intent reaches the host.
        assertTrue(handedOff().isEmpty())
    }

    @Test
    fun smsSummaryGoesToTheSmsApp() {
        // The formatted phone is reduced to digits: "(217) 555-0111" becomes "smsto:2175550111".
        assertTrue(trySendSmartQuoteSms(compose.activity, "(217) 555-0111", quote, client))
        val sms = handedOff().single()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:2175550111", sms.dataString)
        println("sms: ${sms.getStringExtra("sms_body")}")
        assertTrue(sms.getStringExtra("sms_body")!!.contains("450.00"))
    }
}

/** The app's start prewarms an upload session when the document host is up. */
@RunWith(RobolectricTestRunner::class)
class HostedLinkWarmupTest {
    /**
     * The host starts once before the class, so it is already up when each test's app start runs
     * its prewarm.
     */
    companion object {
        private val host = DocumentHostStandIn()
        @JvmStatic @BeforeClass fun hostUp() { host.start() }
        @JvmStatic @AfterClass fun hostDown() { host.stop() }
    }

    @Test
    fun startupPrewarmObtainsAnUploadSession() {
        // Polls every 20 ms for up to 15 seconds for a cached session.
        val until = System.currentTimeMillis() + 15_000
        while (Nivo78UploadSessionCache.getValid() == null && System.currentTimeMillis() < until) Thread.sleep(20)
        // The app's start left a session from the host in its cache, ready for the first upload.
        assertTrue(host.isSessionValid(Nivo78UploadSessionCache.getValid()!!.uploadToken))
    }
}
