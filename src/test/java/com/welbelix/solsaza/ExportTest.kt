package com.welbelix.solsaza

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.solsaza.security.VaultSecurity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Exports as the app starts today (backup-only layer): Settings Data & backups, the data manager. */
@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            seedClientAndQuote()
            VaultSecurity.setMasterPassword(MASTER)
        }
    }).around(compose)

    private fun click(text: String, scroll: Boolean = false) {
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    /** The share sheet that reached the host, and the text of the file it carries. */
    private fun sharedText(): String {
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertNotNull(chooser)
        val send = if (chooser.action == Intent.ACTION_CHOOSER) chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else chooser
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val app = compose.activity
        return (app.filesDir.walk() + app.cacheDir.walk()).first { it.isFile && it.name == uri.lastPathSegment }.readText()
    }

    @Test
    fun rawJsonExportFromSettingsIsShared() {
        // raw JSON export after the unencrypted warning; saved, then the share sheet.
        click("Export in another format (raw JSON)", scroll = true)
        click("Continue")
        assertTrue(sharedText().contains("Ann Smith"))
    }

    @Test
    fun fullBackupFromSettingsIsProtectedWhileThePasswordIsRequired() {
        // with "require password" on, the full backup offers the protected ZIP, saved and shared.
        click("Create full backup & save copy", scroll = true)
        click("Export protected backup (password)")
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val zip = compose.activity.filesDir.resolve("N78-Ops").resolve(uri.lastPathSegment!!)
        val payload = com.welbelix.solsaza.security.ExportEncryption.unwrapPortableZipToEncryptedPayloadOrNull(zip.readBytes())!!
        assertTrue(com.welbelix.solsaza.security.ExportEncryption.decryptToUtf8String(payload, MASTER.toCharArray()).getOrThrow().contains("Ann Smith"))
        // Switched off, the same button goes straight to the unencrypted warning.
        // (Semantic clicks: the "Backup saved." message may cover the buttons.)
        compose.onNode(androidx.compose.ui.test.isToggleable()).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        compose.onNode(hasText("Create full backup & save copy") and hasClickAction()).performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        compose.onNodeWithText("Export without encryption?").assertExists()
    }

    @Test
    fun clientRegistryCsvFromDataManager() {
        compose.onAllNodes(hasText("Data & files") and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        // the client registry CSV from the data manager top bar, plain after the warning.
        compose.onNodeWithContentDescription("Export CSV").performClick()
        compose.waitForIdle()
        click("Plain file")
        click("Continue")
        assertEquals("Spreadsheet exported.", ShadowToast.getTextOfLatestToast())
        val dataDir = compose.activity.filesDir.resolve("solsaza")
        val csv = dataDir.listFiles()!!.single { it.name.startsWith("N78_CSV_PORTABLE") && it.name.endsWith(".csv") }
        assertTrue(csv.readText().contains("Ann Smith"))
        compose.onNodeWithText(csv.name).assertExists()
    }

    @Test
    fun plainAccountantZipFromDataManager() {
        compose.onAllNodes(hasText("Data & files") and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        // the accountant ZIP, all time, plain after the warning, saved where the host's picker says.
        compose.onAllNodes(hasText("Choose output for accountant ZIP…") and hasClickAction()).onLast()
            .performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        compose.waitForIdle()
        click("Plain file")
        click("Continue")
        val entries = java.util.zip.ZipInputStream(savedThroughPicker("accountant.zip").inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        assertTrue(entries.getValue("quotes_accountant.csv").contains("Q-7001"))
        assertTrue(entries.keys.any { it.startsWith("quotes/") && it.endsWith(".html") })
    }

    /** The bytes the app writes where the host's create-document picker answers with [name]. */
    private fun savedThroughPicker(name: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val target = Uri.parse("content://picked.files/$name")
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, out)
        val save = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
        shadowOf(compose.activity).receiveResult(save.intent, android.app.Activity.RESULT_OK, Intent().setData(target))
        compose.waitUntil(5_000) { out.size() > 0 }
        compose.waitForIdle()
        return out.toByteArray()
    }

    /** The entries of an AES ZIP opened with [password] (zip4j, as the app writes them). */
    private fun zipEntries(bytes: ByteArray, password: String): Map<String, String> =
        net.lingala.zip4j.io.inputstream.ZipInputStream(bytes.inputStream(), password.toCharArray()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.fileName to zip.readBytes().decodeToString() }
        }

    @Test
    fun protectedCsvAndAccountantZipOpenOnlyWithTheMasterPassword() {
        compose.onAllNodes(hasText("Data & files") and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        // Protected: the registry CSV inside an AES ZIP with the master password.
        compose.onNodeWithContentDescription("Export CSV").performClick()
        compose.waitForIdle()
        click("Password-protected")
        val zip = compose.activity.filesDir.resolve("solsaza").listFiles()!!.single { it.name.startsWith("N78_CSV_PORTABLE") }
        assertTrue(zip.name.endsWith(".zip"))
        assertTrue(zipEntries(zip.readBytes(), MASTER).getValue("N78-Ops_ClientRegistry.csv").contains("Ann Smith"))
        assertTrue(runCatching { zipEntries(zip.readBytes(), "Wrong!Pass1") }.isFailure)
        // Protected: the accountant ZIP, encrypted, saved where the host's picker says.
        compose.onAllNodes(hasText("Choose output for accountant ZIP…") and hasClickAction()).onLast()
            .performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
        compose.waitForIdle()
        click("Password-protected")
        assertTrue(zipEntries(savedThroughPicker("accountant-protected.zip"), MASTER).getValue("quotes_accountant.csv").contains("Q-7001"))
    }
}

/** Accountant data (Settings ACCOUNTANT_DATA), behind the expiry: the dashboard's "Accountant Data" tile. */
@RunWith(RobolectricTestRunner::class)
class AccountantDataExportTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry {
        seedOneClientBusiness()
        com.solsaza.logic.ExpenseRegistry(com.solsaza.logic.ClientManager.registryManager!!)
            .addGeneralExpense("2026-03-04", "Hardware Depot", com.solsaza.logic.ExpenseRegistry.ExpenseCategory.EQUIPMENT, 125.0, "Ladder")
        com.solsaza.logic.ExpenseRegistry(com.solsaza.logic.ClientManager.registryManager!!)
            .addGeneralExpense("2026-03-05", "Hardware Depot", com.solsaza.logic.ExpenseRegistry.ExpenseCategory.EQUIPMENT, -20.0, "Ladder returned")
    }).around(compose)

    @Test
    fun quickBooksVaultExportUsesTheSavedAccountNamesAndUndoRewinds() {
        // account names saved, then the plain IIF after the warning, shared with its rows.
        compose.openFromDashboard("Accountant Data")
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0] /* Bank / cash: its label sits outside the field */
            .performScrollTo().performTextReplacement("Main Checking")
        compose.onNodeWithText("Save account names").performScrollTo().performClick()
        compose.onNodeWithText("QuickBooks vault export").performScrollTo().performClick()
        compose.onNodeWithText("Export plain .7ops file").performClick()
        compose.onNodeWithText("Continue").performClick()
        compose.waitForIdle()
        val send = nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val iif = sharedFile(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!).readText()
        assertTrue(iif.lines().any { it.startsWith("TRNS\tCHECK\t3/4/2026\tMain Checking\t") && it.contains("-125") })
        // A credit's bank row takes the amount with its sign flipped, never a double minus.
        assertTrue(iif.lines().any { it.startsWith("TRNS\tCHECK\t3/5/2026\tMain Checking\tHardware Depot\t20.00\t") })
        // Undo last export puts the previous export mark back.
        val rm = com.solsaza.logic.ClientManager.registryManager!!
        rm.saveData("PREVIOUS_EXPORT_TIMESTAMP", "100"); rm.saveData("LAST_EXPORT_TIMESTAMP", "200")
        compose.onNodeWithText("Undo last export").performScrollTo().performClick()
        compose.onNodeWithText("Undo").performClick()
        compose.waitForIdle()
        assertEquals("100", rm.loadData("LAST_EXPORT_TIMESTAMP"))
    }
}
