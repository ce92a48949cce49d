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
import com.solsaza.logic.ClientManager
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

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedReportsBusiness(); VaultSecurity.setMasterPassword("Snapshot-Pass-42") }).around(compose)

    private fun openInsight(title: String) {
        compose.openFromDashboard("Insights")
        compose.onNodeWithText(title).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun businessStatusShowsFiguresSetsGoalAndPrints() {
        compose.openFromDashboard("Business status")
        compose.dump()
        compose.onNodeWithText("Edit goal").performScrollTo().performClick()
        compose.onNodeWithText("Yearly Target ($)").performTextClearance()
        compose.onNodeWithText("Yearly Target ($)").performTextInput("12000")
        compose.onNodeWithText("Save goal").performClick()
        compose.waitForIdle()
        compose.dump()
        assertEquals(12000.0, ClientManager.registryManager!!.loadRevenueGoal(), 0.001)
        compose.onNodeWithContentDescription("Print").performClick()
        compose.waitForIdle()
        val html = printedHtml()
        println(html)
    }

    @Test
    fun accountsReceivableChasesByTextAndEmailAndOpensClient() {
        openInsight("Accounts Receivable")
        compose.dump()
        compose.onAllNodesWithText("Text").onFirst().performScrollTo().performClick()
        val sms = nextStarted()
        println("SMS intent: $sms ${sms?.data} ${sms?.extras?.keySet()?.associateWith { sms.extras?.get(it) }}")
        compose.onAllNodesWithText("Email").onFirst().performScrollTo().performClick()
        assertEquals("No email on file for this client.", ShadowToast.getTextOfLatestToast())
        compose.onAllNodesWithText("Open client").onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        compose.dump()
    }

    @Test
    fun insightReportsShowClientDataAndPrint() {
        openInsight("Monthly Revenue")
        compose.dump()
        compose.onNodeWithContentDescription("Print").performClick()
        println(printedHtml())
        for (title in listOf("Ytd Projection", "Goal Achievement Log")) {
            compose.onNodeWithContentDescription("Back").performClick()
            compose.onNodeWithText(title).performScrollTo().performClick()
            compose.waitForIdle()
            compose.dump()
        }
    }

    @Test
    fun taxSnapshotExportsPasswordProtectedZip() {
        openInsight("Tax Liability Export")
        compose.dump()
        compose.onNodeWithText("Share snapshot").performScrollTo().performClick()
        compose.waitForIdle()
        val chooser = nextStarted()!!
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        println("snapshot uri $uri")
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "encrypted_exports")
        val zip = dir.listFiles()!!.single { it.name.endsWith(".zip") }
        val zf = ZipFile(zip, "Snapshot-Pass-42".toCharArray())
        val out = File(dir, "out").apply { mkdirs() }
        zf.extractAll(out.path)
        out.listFiles()!!.forEach { println("${it.name}: ${it.readText()}") }
    }

    @Test
    fun taxSummaryShowsTheYear() {
        openInsight("Tax Summary")
        compose.dump()
    }
}
