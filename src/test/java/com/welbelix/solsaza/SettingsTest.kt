package com.welbelix.solsaza

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solsaza.logic.ClientManager
import com.solsaza.logic.DateDisplayStyle
import com.solsaza.logic.ProfileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings from the Dashboard: each section's sub-menu and what its changes reach. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry { seedOneClientBusiness() }).around(compose)

    private fun dump() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextReplacement(value)
        compose.waitForIdle()
    }

    private fun openSettings(section: String) {
        compose.pressStartDialogsOk()
        tap("Settings")
        compose.onNodeWithText(section, substring = true).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun businessProfileSavesThroughProfileManagerAndRefusesAnInvalidEmail() {
        openSettings("Business profile")
        compose.onNodeWithContentDescription("Edit profile").performClick()
        type("Business Name", "Rivera Gutters")
        // Any part of an address asks for the street line too.
        type("Street address", "12 Oak St")
        type("City", "Peoria")
        // The seeded 555 exchange is no valid NANP number; a real one lets the profile save.
        type("Phone *", "2175550199")
        compose.onNodeWithContentDescription("Save profile").performClick()
        compose.waitForIdle()
        assertEquals("Rivera Gutters", ProfileManager.profile.businessName)
        assertEquals("Peoria", ProfileManager.profile.city)
        compose.onNodeWithContentDescription("Edit profile").performClick()
        type("Email", "not-an-email")
        compose.onNodeWithContentDescription("Save profile").performClick()
        compose.waitForIdle()
        // Refused (a "Note" dialog names the email): the stored email stays.
        assertEquals("pat@example.com", ProfileManager.profile.email)
    }

    @Test
    fun appearanceAppliesDarkModeAndClock() {
        openSettings("Appearance")
        tap("Dark")
        tap("24-hour")
        tap("Standard")
        assertEquals(com.solsaza.ui.AppTheme.CARBON_DARK, com.solsaza.ui.ThemeManager.currentTheme)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, compose.activity.delegate.localNightMode)
        assertTrue(ProfileManager.profile.use24HourClock)
        assertEquals(com.solsaza.logic.TextSizePreset.STANDARD, ProfileManager.profile.textSizePreset)
    }

    @Test
    fun financeAndTaxShowsRatesDiscountsAndDeliveryZones() {
        openSettings("Finance")
        listOf("Federal tax reserve", "Military discount", "Delivery tax areas", "Jurisdiction rates").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        type("Sales tax rate", "6.5")
        assertEquals("0.065", com.solsaza.logic.core.RegistryEditor.getCurrentFoundations()["RT_SALES_TAX"])
    }

    @Test
    fun localeSettingsSaveWeekStartAndDateFormat() {
        openSettings("Locale & startup")
        tap("Monday")
        tap("dd/MM/yyyy")
        assertTrue(ProfileManager.profile.calendarWeekStartsOnMonday)
        assertEquals(DateDisplayStyle.EU_DD_MM_YYYY, ProfileManager.profile.dateDisplayStyle)
    }

    @Test
    fun schedulingShowsTheOperationsDurations() {
        openSettings("Scheduling")
        listOf("Prep time", "Buffer between jobs", "Arrival reminder", "Default job duration", "Default trip (each way)").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun quotesAndTodaySwitchesReachTheRegistrySettings() {
        openSettings("Quotes & Today")
        val settings = ClientManager.registryManager!!.settings
        val assisted = settings.enableAssistedMode
        val archived = settings.showArchivedClientsAndQuotes
        compose.onNode(androidx.compose.ui.test.isToggleable() and androidx.compose.ui.test.hasAnySibling(hasText("Assisted action bar"))).performClick()
        compose.onNode(androidx.compose.ui.test.isToggleable() and androidx.compose.ui.test.hasAnySibling(hasText("Show archive and empty quotes"))).performClick()
        compose.waitForIdle()
        assertEquals(!assisted, settings.enableAssistedMode)
        assertEquals(!archived, settings.showArchivedClientsAndQuotes)
    }

    @Test
    fun factoryResetErasesEverythingAndReturnsToSetup() {
        openSettings("Data & backups")
        tap("Factory reset")
        // Three confirmations; only the last one erases.
        listOf("Continue", "Continue to final step", "Reset data").forEach {
            compose.onNodeWithText(it).performClick()
            compose.waitForIdle()
        }
        assertTrue(ClientManager.getAllClients().isEmpty())
        assertEquals("", ProfileManager.profile.ownerName)
        compose.onNodeWithText("Set up N78-Ops").assertExists()
    }

    @Test
    fun privacyPolicyOpensAndCloses() {
        openSettings("Privacy Policy")
        compose.onNodeWithText("Close").assertExists().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Business profile").assertExists()
    }
}
