/*
 * Drives each Settings section of MainActivity through Compose semantics under Robolectric and
 * checks where each change lands: ProfileManager.profile, the registry foundations or settings,
 * the rendered quote HTML, the theme and night mode, the device calendar or files on disk. Every
 * test starts from the single client the BehindExpiry rule seeds, which is why
 * getAllClients().single() holds. All tests except the calendar one enter through openSettings,
 * which clears the start dialogs before tapping Settings. Each helper waits for idle after acting,
 * so the next query sees the recomposed screen. Most assertions read the stored singletons
 * directly; the UI is read back only where a field's filtering is checked.
 */
package com.welbelix.solsaza

import android.Manifest
import android.os.Environment
import android.provider.CalendarContract
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.solsaza.logic.ClientManager
import com.solsaza.logic.DateDisplayStyle
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.billing.CustomerEmailKind
import com.solsaza.logic.model.Money
import com.solsaza.ui.UiCopyQuote
import com.welbelix.solsaza.delivery.QuoteDocumentAssets
import java.io.File
import stubs.calendar.CalendarContractProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings from the Dashboard: each section's sub-menu and what its changes reach. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Not a rule by itself: it runs only as the inner link of the chain below, so MainActivity
     * starts inside whatever the BehindExpiry rule sets up.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes BehindExpiry wrap the compose rule, so its seeding happens before the
     * activity launches and its teardown after the activity closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedOneClientBusiness() }).around(compose)

    /**
     * Walks every root, dialog windows included, over the unmerged tree so nested texts print one
     * per line.
     */
    private fun dump() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

    /**
     * onNodeWithText needs exactly one node with this exact text, so an ambiguous label fails here
     * instead of clicking the wrong node.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Takes the first match, so a repeated label is fine. The scroll is tried and its failure
     * ignored because not every target sits in a scrollable container. The click is sent as the
     * OnClick semantics action rather than a touch.
     */
    private fun press(text: String) {
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Finds the editable node whose merged text contains the label and replaces its whole content;
     * an empty value clears the field.
     */
    private fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(value)
        compose.waitForIdle()
    }

    /**
     * GetTextLayoutResult fills the list with the node's layout; single() needs exactly one, and
     * the returned value is the style's size in sp, for example 14 under the Standard preset.
     */
    private fun fontSizeOf(text: String): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.fontSize.value
    }

    /**
     * The section is matched as a substring, so its row may carry more text than the name passed
     * in.
     */
    private fun openSettings(section: String) {
        compose.pressStartDialogsOk()
        tap("Settings")
        compose.onNodeWithText(section, substring = true).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Edits name, address, ZIP and phone, saves, and checks both the profile and the quote HTML;
     * then an invalid email is refused on save.
     */
    @Test
    fun businessProfileReachesTheDocumentsAndRefusesAnInvalidPhoneOrEmail() {
        openSettings("Business profile")
        compose.onNodeWithContentDescription("Edit profile").performClick()
        type("Business Name", "Rivera Gutters")
        // Any part of an address asks for the street line too.
        type("Street address", "12 Oak St")
        type("City", "Peoria")
        // The ZIP keeps digits only: a letter typed after them does not stay in the field.
        type("ZIP code", "61602")
        type("ZIP code", "61602x")
        compose.onNode(hasSetTextAction() and hasText("ZIP code", substring = true)).assert(hasText("61602"))
        // An area code starting with 1 is no NANP number: the field says so; a real one lets the profile save.
        type("Phone *", "1025550123")
        compose.onNodeWithText("Enter a valid 10-digit US number.").assertExists()
        type("Phone *", "2175550199")
        compose.onNodeWithContentDescription("Save profile").performClick()
        compose.waitForIdle()
        // Read from the stored profile after Save, not from the form, so these only pass if the
        // save went through.
        assertEquals("Rivera Gutters", ProfileManager.profile.businessName)
        assertEquals("Peoria", ProfileManager.profile.city)
        // The documents carry the new name and address.
        val client = ClientManager.getAllClients().single()
        val html = QuoteDocumentAssets.renderHtml(compose.activity, client.quotes.single(), client, CustomerEmailKind.QUOTE, "Dec 15, 2026", false)
        assertTrue(html.contains("Rivera Gutters") && html.contains("12 Oak St") && html.contains("Peoria"))
        compose.onNodeWithContentDescription("Edit profile").performClick()
        type("Email", "not-an-email")
        // The message is looked up from resources, so the check follows whatever the string
        // resource holds.
        compose.onNodeWithText(compose.activity.getString(R.string.settings_email_invalid)).assertExists()
        compose.onNodeWithContentDescription("Save profile").performClick()
        compose.waitForIdle()
        // Refused (a "Note" dialog names the email): the stored email stays.
        assertEquals("pat@example.com", ProfileManager.profile.email)
    }

    /**
     * Saves the optional profile fields plus one On-quote switch, and covers the processor field's
     * delayed reporting.
     */
    @Test
    fun businessProfileSavesWebsiteLegalFieldsAndOnQuoteSwitches() {
        openSettings("Business profile")
        compose.onNodeWithContentDescription("Edit profile").performClick()
        type("Website", "https://pat.example")
        // The "On quote" switch on the Website row (the one level with the field).
        val row = compose.onNode(hasSetTextAction() and hasText("Website", substring = true)).fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(isToggleable())
        // Picks the first switch whose centre y falls inside that band; if none does, indexOfFirst
        // gives -1 and the lookup fails the test.
        switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top..row.bottom }].performClick()
        type("Tax ID", "12-3456789")
        type("License number", "104471")
        // Typed and then cleared back to how it started, a field is stored as cleared.
        type("Certifications", "EPA 608")
        type("Certifications", "")
        // The extra processor field reports after a pause: typing on while an older report comes
        // back keeps the newer text, and going back to the starting (blank) text is reported too.
        val processor = compose.onNode(hasSetTextAction() and hasText("New Payment Processor", substring = true))
        processor.performScrollTo()
        // With auto-advance off, time moves only through the explicit advances below, so the two
        // edits land 200 ms apart with no pause completing between them.
        compose.mainClock.autoAdvance = false
        processor.performTextReplacement("Squ")
        compose.mainClock.advanceTimeBy(200)
        processor.performTextReplacement("Squa")
        // 200 ms then 400 ms puts 600 ms on the clock before auto-advance resumes, letting any
        // pending report come back after the newer text was typed.
        compose.mainClock.advanceTimeBy(400)
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        processor.assert(hasText("Squa"))
        type("New Payment Processor", "")
        // Gives the blank text the same 400 ms pause before Save.
        compose.mainClock.advanceTimeBy(400)
        compose.onNodeWithContentDescription("Save profile").performClick()
        compose.waitForIdle()
        with(ProfileManager.profile) {
            assertEquals(listOf("https://pat.example", "12-3456789", "104471"), listOf(website, taxId, licenseNumber))
            // The single click made on the Website row's switch is expected to leave this false.
            assertEquals(false, showWebsiteOnDocuments)
            assertEquals("", invoiceAdditionalProcessorText)
            assertEquals("", certifications)
        }
    }

    /**
     * Covers dark theme, the 24-hour clock and the text-size preset, which changes the chip
     * labels' own size.
     */
    @Test
    fun appearanceAppliesDarkModeTextSizeAndClock() {
        openSettings("Appearance")
        tap("Dark")
        tap("24-hour")
        // Text size reaches the whole app through the theme: the chip labels themselves shrink and grow.
        tap("Standard")
        // The Large chip is measured under each preset: 14 sp with Standard, 16 sp with Large.
        assertEquals(14f, fontSizeOf("Large"))
        assertEquals(com.solsaza.logic.TextSizePreset.STANDARD, ProfileManager.profile.textSizePreset)
        tap("Large")
        assertEquals(16f, fontSizeOf("Large"))
        assertEquals(com.solsaza.ui.AppTheme.CARBON_DARK, com.solsaza.ui.ThemeManager.currentTheme)
        // Dark mode reaches the activity's AppCompat delegate as well as the app's theme.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, compose.activity.delegate.localNightMode)
        assertTrue(ProfileManager.profile.use24HourClock)
        assertEquals(com.solsaza.logic.TextSizePreset.LARGE, ProfileManager.profile.textSizePreset)
    }

    /**
     * Pins a 411×891 dp xhdpi screen for the quote form. Sets a 6.5 % sales tax and follows it
     * into a new quote's total and its document.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun financeAndTaxRateReachesANewQuoteAndItsDocument() {
        openSettings("Finance")
        listOf("Federal tax reserve", "Military discount", "Delivery tax areas", "Jurisdiction rates").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        type("Sales tax rate", "6.5")
        // The percentage is stored as a fraction string as soon as it is typed, with no Save step:
        // 6.5 becomes "0.065".
        assertEquals("0.065", com.solsaza.logic.core.RegistryEditor.getCurrentFoundations()["RT_SALES_TAX"])
        compose.onNodeWithContentDescription("Dashboard").performClick()
        // Each label is pressed in turn to walk from the Dashboard to a new quote with one extra
        // line item.
        listOf("Clients", "Ann Smith", "New quote", UiCopyQuote.addAnotherItem).forEach { press(it) }
        type("Description", "Gutter repair")
        compose.onAllNodes(hasSetTextAction())[2] /* Price: its label sits outside the field */.performTextReplacement("100")
        compose.onNodeWithContentDescription("Save quote").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        val client = ClientManager.getAllClients().single()
        // The client already has the quote with id 2000001, so the other one is the quote just
        // saved, whatever the list order.
        val quote = client.quotes.first { it.quoteId != "2000001" }
        // 100.00 plus 6.5 % tax (6.50) gives 106.50.
        assertEquals(Money.fromDouble(106.50), quote.grandTotal)
        val html = QuoteDocumentAssets.renderHtml(compose.activity, quote, client, CustomerEmailKind.QUOTE, "Dec 15, 2026", false)
        // The document prints the rate with two decimals, 6.50 rather than 6.5.
        assertTrue(html.contains("Sales 6.50%:"))
    }

    /**
     * Week start and date format are stored as soon as their chips are tapped.
     */
    @Test
    fun localeSettingsSaveWeekStartAndDateFormat() {
        openSettings("Locale & startup")
        tap("Monday")
        tap("dd/MM/yyyy")
        assertTrue(ProfileManager.profile.calendarWeekStartsOnMonday)
        assertEquals(DateDisplayStyle.EU_DD_MM_YYYY, ProfileManager.profile.dateDisplayStyle)
        // The currency code keeps letters only: a digit typed after it does not stay in the field.
        type("Three-letter code", "USD1")
        compose.onNode(hasSetTextAction() and hasText("Three-letter code", substring = true)).assert(hasText("USD"))
    }

    /**
     * Checks the operations duration rows exist and that the duration field rejects a stray
     * character.
     */
    @Test
    fun schedulingShowsTheOperationsDurations() {
        openSettings("Scheduling")
        listOf("Prep time", "Buffer between jobs", "Arrival reminder", "Default job duration", "Default trip (each way)").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // A character the field drops leaves it showing the amount that was saved.
        val duration = compose.onNode(hasSetTextAction() and hasText("Default job duration", substring = true))
        // The text is read from the field first, so the check does not depend on the seeded
        // duration.
        val shown = duration.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        duration.performScrollTo().performTextReplacement(shown + "x")
        compose.waitForIdle()
        assertEquals(shown, duration.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }

    /**
     * Toggles Monday, sets hours and blocks the 28th of the month the picker opens on.
     */
    @Test
    fun schedulingSavesWorkDaysHoursAndABlockedDate() {
        openSettings("Scheduling")
        tap("Mon")
        type("Workday starts", "7:00")
        type("Workday ends", "15:30")
        tap("Add blocked date")
        // The picker opens on this month; every month has a 28th.
        compose.onNode(hasText(" 28, ", substring = true) and hasClickAction()).performClick()
        press("OK")
        with(ProfileManager.profile) {
            // After the Mon tap the stored set is exactly 2, 3, 4 and 5.
            assertEquals(setOf(2, 3, 4, 5), workDays)
            // Times are kept as minutes from midnight: 7:00 is 420 and 15:30 is 930.
            assertEquals(7 * 60 to 15 * 60 + 30, workDayStartMinutesFromMidnight to workDayEndMinutesFromMidnight)
            // Blocked dates are ISO yyyy-MM-dd strings, so the 28th ends in "-28".
            assertTrue(scheduleUnavailableIsoDates.single().endsWith("-28"))
        }
        // The blocked-date list in Settings shows the stored ISO string itself.
        compose.onNodeWithText(ProfileManager.profile.scheduleUnavailableIsoDates.single()).assertExists()
    }

    /**
     * Pins the same 411×891 dp screen and marks today off from the Calendar, then taps it again to
     * clear it.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun daysMarkedOffOnTheScheduleAreStoredAsBlockedDates() {
        // The schedule's "Mark days off" sets the same blocked dates as Settings → Scheduling.
        compose.openFromDashboard("Calendar")
        // The mode switch is found as the toggleable node next to its label.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Mark days off"))).performClick()
        val today = com.solsaza.core.OpsDates.today()
        // The day number must match exactly one clickable node, or onNode fails.
        compose.onNode(hasText(today.dayOfMonth.toString()) and hasClickAction()).performClick()
        compose.waitForIdle()
        // LocalDate.toString gives the yyyy-MM-dd form the profile stores.
        assertTrue(today.toString() in ProfileManager.profile.scheduleUnavailableIsoDates)
        // A second tap gives the day back.
        compose.onNode(hasText(today.dayOfMonth.toString()) and hasClickAction()).performClick()
        compose.waitForIdle()
        assertTrue(ProfileManager.profile.scheduleUnavailableIsoDates.isEmpty())
    }

    /**
     * Each switch should flip the matching field of the registry settings.
     */
    @Test
    fun quotesAndTodaySwitchesReachTheRegistrySettings() {
        openSettings("Quotes & Today")
        // The settings object is kept and read again after the clicks, so the assertions see the
        // values it holds then. The double bang fails the test if there is no registry manager.
        val settings = ClientManager.registryManager!!.settings
        val assisted = settings.enableAssistedMode
        val archived = settings.showArchivedClientsAndQuotes
        // The switches carry no text, so each is found as the toggleable sibling of its label.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Assisted action bar"))).performClick()
        compose.onNode(isToggleable() and hasAnySibling(hasText("Show archive and empty quotes"))).performClick()
        compose.waitForIdle()
        assertEquals(!assisted, settings.enableAssistedMode)
        assertEquals(!archived, settings.showArchivedClientsAndQuotes)
    }

    /**
     * Seeds files and calendar events, runs the three-step reset and checks what is erased and
     * what remains.
     */
    @Test
    fun factoryResetErasesEverythingAndReturnsToSetup() {
        val app = compose.activity.applicationContext
        // A file inside the vault directory and an exported PDF under the app's Documents folder,
        // both of which the reset has to delete.
        val vaultEntry = File(com.welbelix.solsaza.platform.VaultPaths.resolveVaultDir(app.filesDir), "entry.bin").apply { writeText("x") }
        val exported = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "N78-Ops/Quote.pdf").apply { parentFile!!.mkdirs(); writeText("x") }
        // Robolectric grants calendar access so the reset can read and delete events.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val calendar = CalendarContractProvider.install()
        // One day ahead, each event lasting one hour (3,600,000 ms).
        val soon = System.currentTimeMillis() + 86_400_000L
        // This event's description is wrapped with a client name and quote id; the second event
        // gets none, so only the first counts as the app's.
        calendar.addEvent("Gutter job", soon, soon + 3_600_000L, com.solsaza.logic.CalendarRegistry.wrapDescription("Ann Smith", "2000001"))
        calendar.addEvent("Dentist", soon, soon + 3_600_000L)
        openSettings("Data & backups")
        tap("Factory reset")
        // Three confirmations; only the last one erases. A tier set by hand is resolved again from the build.
        listOf("Continue", "Continue to final step", "Reset data").forEach {
            // Set just before the final confirmation, so the check below shows the reset resolving
            // the tier again.
            if (it == "Reset data") com.solsaza.core.FeatureManager.setUserTier(com.solsaza.core.UserTier.PROFESSIONAL)
            compose.onNodeWithText(it).performClick()
            compose.waitForIdle()
        }
        assertTrue(ClientManager.getAllClients().isEmpty())
        assertEquals("", ProfileManager.profile.ownerName)
        assertTrue(!vaultEntry.exists() && !exported.exists())
        // Only the app's own events leave the device calendar.
        val left = calendar.query(CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE), null, null, null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("Dentist"), left)
        assertEquals(com.welbelix.solsaza.billing.BuildAssumedTier.resolvedOrNull(), com.solsaza.core.FeatureManager.userTier)
        // The setup screen's title shows the app has returned to first-run setup.
        compose.onNodeWithText("Set up N78-Ops").assertExists()
    }

    /**
     * Checks that the bundled policy page names the public policy URL.
     */
    @Test
    fun privacyPolicyPageShipsWithTheApp() {
        openSettings("Privacy Policy")
        // The dialog's WebView loads file:///android_asset/privacy_policy.html: the app's own assets.
        val page = compose.activity.assets.open("privacy_policy.html").bufferedReader().use { it.readText() }
        assertTrue(page.contains(com.solsaza.core.BrandConfig.PRIVACY_POLICY_WEB_URL))
    }

    /**
     * Opens the policy dialog and closes it again.
     */
    @Test
    fun privacyPolicyOpensAndCloses() {
        openSettings("Privacy Policy")
        compose.onNodeWithText("Close").assertExists().performClick()
        compose.waitForIdle()
        // Closing returns to the Settings list, where the first section name shows again.
        compose.onNodeWithText("Business profile").assertExists()
    }
}
