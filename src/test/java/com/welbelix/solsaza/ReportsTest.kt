/*
 * Robolectric Compose UI tests drive MainActivity through the business-status and Insights
 * reports. They check shown totals against seeded quotes and against ClientManager or
 * BusinessEngine state, and check the side effects: SMS and chooser intents, printed HTML and a
 * password-protected zip export. Every test starts from the data the rule chain seeds, and the
 * Monthly Revenue test adds last-year quotes of its own before opening the report. Steps end in
 * waitForIdle or waitUntil so recomposition settles before asserting.
 */
package com.welbelix.solsaza

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.solsaza.logic.BusinessEngine
import com.solsaza.logic.ClientManager
import com.solsaza.logic.MoneyFormat
import com.solsaza.logic.model.Money
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.security.VaultSecurity
import net.lingala.zip4j.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * BehindExpiry is the outer rule, wrapping the compose rule that launches MainActivity. Its
     * block seeds the reports business and sets the vault master password that the tax snapshot
     * test later uses to open the exported zip.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedReportsBusiness(); VaultSecurity.setMasterPassword("Snapshot-Pass-42") }).around(compose)

    /**
     * Expected labels such as "Approved in $year" and the snapshot file name are built from this
     * year.
     */
    private val year = LocalDate.now().year

    private fun openInsight(title: String) {
        compose.openFromDashboard("Insights")
        // performScrollTo reaches report titles lying below the visible part of the Insights list.
        compose.onNodeWithText(title).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun businessStatusShowsFiguresSetsGoalAndPrints() {
        compose.openFromDashboard("Business status")
        compose.onNodeWithText("Edit goal").performScrollTo().performClick()
        compose.onNodeWithText("Yearly Target ($)").performTextClearance()
        compose.onNodeWithText("Yearly Target ($)").performTextInput("12000")
        compose.onNodeWithText("Save goal").performClick()
        compose.waitForIdle()
        // The goal is stored as a Double, so the comparison allows a 0.001 tolerance.
        assertEquals(12000.0, ClientManager.registryManager!!.loadRevenueGoal(), 0.001)
        compose.onNodeWithText("Annual revenue goal").assertExists()
        // The goal shows with two decimals, and more than one node may carry it.
        assertTrue(compose.onAllNodesWithText("$12000.00").fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithContentDescription("Print").performClick()
        compose.waitForIdle()
        val html = printedHtml()
        assertTrue(html.contains("<h1>Business status</h1>") && html.contains("$12000.00"))
    }

    @Test
    fun accountsReceivableChasesByTextAndEmailAndOpensClient() {
        openInsight("Accounts Receivable")
        // The report's total is the one the BusinessEngine bridge gives other programs.
        compose.onNodeWithText(MoneyFormat.format(Money.fromDouble(BusinessEngine.totalAR))).assertExists()
        // Ann's approved job, then Bob's rows (Bob has no email on file).
        compose.onAllNodesWithText("Text").onFirst().performScrollTo().performClick()
        val sms = nextStarted()!!
        // The SMS goes to an smsto: URI built from the client's phone number, and the amount
        // travels in the sms_body extra.
        assertEquals("smsto:2175550100", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("$54.13"))
        // Index 1 is the second Email button, which belongs to a client without an email and
        // yields the message awaited next.
        compose.onAllNodesWithText("Email")[1].performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("No email on file for this client.").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Open client").onFirst().performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun insightReportsShowClientDataAndPrint() {
        openInsight("Monthly Revenue")
        // Approved: 541.25 + 324.75 + 433.00 + 54.13, all this year.
        compose.onNodeWithText("Approved in $year").assertExists()
        // 541.25 + 324.75 + 433.00 + 54.13 = 1353.13, and the figure must appear on at least two
        // nodes.
        assertTrue(compose.onAllNodesWithText("$1353.13").fetchSemanticsNodes().size >= 2)
        compose.onNodeWithContentDescription("Print").performClick()
        assertTrue(printedHtml().contains("<h1>Monthly Revenue</h1>"))
        for ((title, row) in listOf("Ytd Projection" to "Year-end estimate", "Goal Achievement Log" to "Progress toward goal")) {
            // Back returns to the Insights list before each further report is opened.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText(title).performScrollTo().performClick()
            compose.onNodeWithText(row).assertExists()
        }
    }

    @Test
    fun monthlyRevenueCountsEachQuoteInItsPaidOrApprovedMonth() {
        // Last year: created Feb / Jun / Oct, approved or paid Mar / Jul / Dec; one created in December, paid in January.
        val y = year - 1
        val ann = ClientManager.getAllClients().single { it.name == "Ann Smith" }
        fun save(id: String, price: Double, created: LocalDate, approved: LocalDate, paid: Boolean) = ClientManager.saveFinalizedQuote(
            ann, Quote(quoteId = id, clientName = "Ann Smith", items = listOf(LineItem("Work", 1.0, Money.fromDouble(price))), date = created.toString(),
                dateTimestamp = created.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), isLocked = true, isApproved = true,
                approvedAt = approved.toString(), isPaid = paid, paidAt = approved.toString().takeIf { paid }),
        )
        // The expected figures are the prices times 1.0825: 400 + 200 + 1000 = 1600 gives
        // $1732.00. 3100004 is paid in January of this year, so it stays out of last year.
        save("3100001", 400.0, LocalDate.of(y, 2, 10), LocalDate.of(y, 3, 5), false)
        save("3100002", 200.0, LocalDate.of(y, 6, 10), LocalDate.of(y, 7, 5), true)
        save("3100003", 1000.0, LocalDate.of(y, 10, 10), LocalDate.of(y, 12, 5), true)
        save("3100004", 100.0, LocalDate.of(y, 12, 10), LocalDate.of(year, 1, 5), true)
        openInsight("Monthly Revenue")
        // Tapping the current year label, then last year's, switches the report to last year.
        compose.onNodeWithText("$year").performClick()
        compose.onNodeWithText("$y").performClick()
        compose.waitForIdle()
        // Each label's value is the text after it on screen.
        val rows = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString("") { t -> t.text } }.zipWithNext().toMap()
        // Only digits and the point are kept, so "$1082.50" becomes 1082.50.
        fun amount(label: String) = rows.getValue(label).filter { it.isDigit() || it == '.' }.toBigDecimal()
        assertEquals("$1732.00", rows["Approved in $y"])
        val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        // getValue throws if any month row is missing, so every month label must be on screen. The
        // months must add up exactly to the yearly total.
        assertEquals(amount("Approved in $y"), months.sumOf { amount("$it $y") })
        // Only 3100003, paid December 5, lands in December: 1000 × 1.0825 = 1082.50.
        assertEquals("$1082.50", rows["Dec $y"])
    }

    @Test
    fun taxSnapshotExportsPasswordProtectedZip() {
        openInsight("Tax Liability Export")
        compose.onNodeWithText("Share snapshot").performScrollTo().performClick()
        compose.waitForIdle()
        val chooser = nextStarted()!!
        // The chooser carries the actual send intent in EXTRA_INTENT, and that intent carries the
        // file URI in EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(uri.toString().endsWith(".zip"))
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "encrypted_exports")
        // single fails unless the export left exactly one zip in encrypted_exports.
        val zip = dir.listFiles()!!.single { it.name.endsWith(".zip") }
        // zip4j needs the same master password the rule set, or extraction fails.
        val zf = ZipFile(zip, "Snapshot-Pass-42".toCharArray())
        val out = File(dir, "out").apply { mkdirs() }
        zf.extractAll(out.path)
        assertTrue(File(out, "N78-Ops_tax_snapshot_$year.txt").readText().contains("Approved: $1353.13"))
    }

    @Test
    fun taxSummaryShowsTheYear() {
        openInsight("Tax Summary")
        compose.onNodeWithText("Tax year $year · Consolidated revenue").assertExists()
        compose.onNodeWithText("$1353.13").assertExists()
        // The count matches the four approved quotes whose amounts make up $1353.13.
        compose.onNodeWithText("Jobs on record: 4").assertExists()
    }
}
