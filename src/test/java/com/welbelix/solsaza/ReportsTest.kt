package com.welbelix.solsaza

import android.content.Intent
import android.net.Uri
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

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedReportsBusiness(); VaultSecurity.setMasterPassword("Snapshot-Pass-42") }).around(compose)

    private val year = LocalDate.now().year

    private fun openInsight(title: String) {
        compose.openFromDashboard("Insights")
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
        assertEquals(12000.0, ClientManager.registryManager!!.loadRevenueGoal(), 0.001)
        compose.onNodeWithText("Annual revenue goal").assertExists()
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
        assertEquals("smsto:2175550100", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("$54.13"))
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
        assertTrue(compose.onAllNodesWithText("$1353.13").fetchSemanticsNodes().size >= 2)
        compose.onNodeWithContentDescription("Print").performClick()
        assertTrue(printedHtml().contains("<h1>Monthly Revenue</h1>"))
        for ((title, row) in listOf("Ytd Projection" to "Year-end estimate", "Goal Achievement Log" to "Progress toward goal")) {
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText(title).performScrollTo().performClick()
            compose.onNodeWithText(row).assertExists()
        }
    }

    @Test
    fun taxSnapshotExportsPasswordProtectedZip() {
        openInsight("Tax Liability Export")
        compose.onNodeWithText("Share snapshot").performScrollTo().performClick()
        compose.waitForIdle()
        val chooser = nextStarted()!!
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(uri.toString().endsWith(".zip"))
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "encrypted_exports")
        val zip = dir.listFiles()!!.single { it.name.endsWith(".zip") }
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
        compose.onNodeWithText("Jobs on record: 4").assertExists()
    }
}
