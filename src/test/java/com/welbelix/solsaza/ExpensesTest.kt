/*
 * Drives the Expenses screen of MainActivity under Robolectric with Compose test actions, after
 * the expiry rule has seeded a reports business and before the activity starts. addExpense fills
 * and saves one expense dialog. The test logs three expenses and one mileage trip, checks the
 * totals on screen, deletes an entry and then follows the Print button into printedHtml.
 * printedHtml reads the WebView that ReportWebViewPrinter holds, so it works only after Print has
 * been clicked and the UI has gone idle.
 */
package com.welbelix.solsaza

import android.webkit.WebView
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solsaza.core.OpsDates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Follows a report print to Android's print framework: returns the HTML the report WebView loaded,
 * then finishes the page load so the print job is handed to the PrintManager.
 */
internal fun printedHtml(): String {
    // pendingWebView is private, so reflection opens it; getDeclaredField throws if the field is
    // renamed.
    val field = ReportWebViewPrinter::class.java.getDeclaredField("pendingWebView").apply { isAccessible = true }
    // ReportWebViewPrinter is passed as the receiver because it is a Kotlin object; a null field
    // (no print pending) fails this cast.
    val webView = field.get(ReportWebViewPrinter) as WebView
    // Robolectric's WebView shadow records the last loadDataWithBaseURL call, and its data is the
    // report markup.
    val html = shadowOf(webView).lastLoadDataWithBaseURL.data
    // Robolectric never finishes a page load by itself, so onPageFinished is called by hand to let
    // the printer's client go on to the print job.
    shadowOf(webView).webViewClient.onPageFinished(webView, null)
    // Once the page has finished, the printer must have cleared its pending reference; a value
    // still set here means the print step never ran.
    assertNull(field.get(ReportWebViewPrinter))
    return html
}

@RunWith(RobolectricTestRunner::class)
class ExpensesTest {
    /**
     * The Compose rule sits inside the seeding rule in the chain, so the business data exists
     * before MainActivity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedReportsBusiness() }).around(compose)

    private fun addExpense(vendor: String, amount: String, category: String? = null) {
        compose.onNodeWithText("Add expense").performClick()
        compose.onNodeWithText("Vendor or store").performTextInput(vendor)
        compose.onNodeWithText("Amount ($)").performTextInput(amount)
        if (category != null) {
            // The category picker shows "Other" until it is changed, so clicking it opens the list
            // that holds the wanted category.
            compose.onNodeWithText("Other").performClick()
            compose.onNodeWithText(category).performClick()
        }
        compose.onNodeWithText("Save").performClick()
        // Waiting lets the saved entry settle before the next call looks for "Add expense" again.
        compose.waitForIdle()
    }

    @Test
    fun logExpensesAndMileageSeeTotalsDeleteAndPrint() {
        compose.openFromDashboard("Expenses")
        val year = OpsDates.today().year
        addExpense("Hardware Barn", "120.50", "Equipment")
        addExpense("Paper Co", "30")
        // The amount "$1,000" must parse as 1000 despite the sign and the comma, because every
        // total checked below depends on it.
        addExpense("Ad Weekly", "$1,000")
        compose.onNodeWithText("Add mileage").performClick()
        compose.onNodeWithText("Destination or purpose").performTextInput("Client visit")
        compose.onNodeWithText("Miles driven").performTextInput("100")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        // 120.50 + 30 + 1000 + 100 mi × $0.70.
        compose.onNodeWithText("$year deductions (total)").assertExists()
        assertEquals(2, compose.onAllNodesWithText("$1220.50").fetchSemanticsNodes().size) // this year and all years
        compose.onNodeWithText("Other").assertExists()
        // Paper Co and Ad Weekly keep the default category, so Other sums to 30 + 1000 = 1030.00.
        compose.onNodeWithText("$1030.00").assertExists()
        assertEquals(2, compose.onAllNodesWithText("$70.00").fetchSemanticsNodes().size) // Mileage total and the trip
        // Deleting the equipment purchase takes it out of every total.
        compose.onAllNodesWithContentDescription("Delete expense").onFirst().performClick()
        compose.waitForIdle()
        // 1220.50 − 120.50 = 1100.00, again shown both for this year and for all years.
        assertEquals(2, compose.onAllNodesWithText("$1100.00").fetchSemanticsNodes().size)
        assertTrue(compose.onAllNodesWithText("Hardware Barn").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Print").performClick()
        compose.waitForIdle()
        val html = printedHtml()
        // The printed report must carry the ledger title, the mileage trip and the total after the
        // deletion.
        assertTrue(html.contains("Expense ledger") && html.contains("Client visit") && html.contains("$1100.00"))
    }

    @Test
    fun expenseWithoutAmountOrVendorIsRefused() {
        compose.openFromDashboard("Expenses")
        compose.onNodeWithText("Add expense").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter who you paid or where you shopped.").assertExists()
        compose.onNodeWithText("Vendor or store").performTextInput("Paper Co")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter an amount greater than zero.").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Add mileage").performClick()
        compose.onNodeWithText("Destination or purpose").performTextInput("Client visit")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter miles greater than zero.").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("(No entries)").assertExists()
    }
}
