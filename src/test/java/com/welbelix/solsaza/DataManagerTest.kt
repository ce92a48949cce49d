/*
 * Drives the Data & files screen of MainActivity under Robolectric, with one client and an
 * approved quote seeded and a master password set before launch. Each test works the backup,
 * import, restore, share and delete controls through Compose semantics, then checks the files
 * under filesDir/solsaza and what the shadows saw. Picker round trips take the next started
 * activity for result from the activity shadow and answer it with receiveResult, while
 * PickedFileProvider or FolderDocumentsProvider serves the picked content. The click and typing
 * helpers act on the last matching node and wait for idle, so each step sees the tree the previous
 * one left.
 */
package com.welbelix.solsaza

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ApplicationProvider
import com.solsaza.logic.ClientManager
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import com.solsaza.security.VaultSecurity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import com.welbelix.solsaza.security.ExportEncryption
import stubs.documents.FolderDocumentsProvider
import org.robolectric.Robolectric

/**
 * The same value is typed as the export password in the protected backup test, so a ZIP made with
 * the master password opens with it.
 */
const val MASTER = "Str0ng!Pass"

/** The app as started today (backup-only layer): Settings Data → Data & files. */
@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    /**
     * Not a rule by itself: it runs inside the RuleChain below, so the seeding resource wraps the
     * activity launch.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var clientId: String

    /**
     * The outer ExternalResource runs before the compose rule starts MainActivity, so the client,
     * quote, master password and calendar permission exist when the first screen composes;
     * swapping the order would start the app on empty data.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Kept so the restore test can delete exactly this client and later check that the
            // restore brought it back.
            clientId = seedClientAndQuote()
            VaultSecurity.setMasterPassword(MASTER)
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.READ_CALENDAR)
        }
    }).around(compose)

    /**
     * Backups and imported copies land in this folder, and the tests find new files by listing it
     * before and after an action.
     */
    private val dataDir get() = compose.activity.filesDir.resolve("solsaza")

    private fun dump() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

    private fun openDataManager() {
        // onFirst because more than one node can carry this text; the scroll brings the entry on
        // screen before the click.
        compose.onAllNodes(hasText("Data & files") and hasClickAction()).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Scrolls the screen down to the backup file list under the cards. */
    private fun showFileList() = compose.onNode(hasScrollToIndexAction()).performScrollTo()

    /**
     * Takes the last clickable node with the given text, then waits for idle so the next lookup
     * sees the recomposed tree.
     */
    private fun click(text: String) {
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
        compose.waitForIdle()
    }

    private fun typeInDialog(text: String) {
        // Searches the unmerged tree so text fields nested in dialogs are found, and types into
        // the last one.
        compose.onAllNodes(hasSetTextAction(), true).onLast().performTextInput(text)
    }

    /**
     * Reads the message TextView of the most recent platform Dialog; null when no dialog was shown
     * or it has no standard message view.
     */
    private fun latestDialogMessage(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Round trip: protected backup, the original file and the client removed, the ZIP re-imported
     * through the picker, a wrong password refused, then a restore that brings back the client and
     * quote Q-7001.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun protectedBackupRestoresIntoEmptiedApp() {
        openDataManager()
        // password-protected ZIP with the master password; its row shows below the cards.
        compose.onNodeWithContentDescription("Backup").performClick()
        compose.waitForIdle()
        click("Password-protected")
        // single throws unless exactly one ZIP exists, so the Password-protected choice must write
        // one ZIP and no other ZIP may be left over.
        val zip = dataDir.listFiles()!!.single { it.name.endsWith(".zip") }
        showFileList()
        compose.onNodeWithText(zip.name).assertIsDisplayed()
        // The app is emptied: the file leaves the list, the client goes.
        val picked = File(compose.activity.cacheDir, "picked:backup").apply { writeBytes(zip.readBytes()) }
        // The provider reads this static field in query, so it must be set before the resolver
        // asks for the display name.
        PickedFileProvider.file = picked
        Robolectric.buildContentProvider(PickedFileProvider::class.java).create("picked.files")
        // The bytes come from this input-stream supplier on the resolver shadow, because the
        // provider has no openFile.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(Uri.parse("content://picked.files/1")) { picked.inputStream() }
        // Deleting the original means the listing diff in importPicked finds only the imported
        // copy.
        zip.delete()
        ClientManager.deleteClient(clientId)
        assertTrue(ClientManager.getAllClients().none { it.name == "Ann Smith" })
        // the picker's result comes back as the host would hand it; the copy gets a safe name with an extension.
        val imported = importPicked()
        assertEquals("picked_backup.zip", imported.name)
        assertTrue(imported.readBytes().contentEquals(picked.readBytes()))
        compose.onNodeWithText(imported.name).assertExists()
        // restore from its row (the newest file, first); the encrypted file asks its export password; a wrong one is refused.
        // No device biometrics here: the master-password path of the restore prompt.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(compose.activity.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        compose.onAllNodesWithContentDescription("Restore from this file").onFirst().performClick()
        compose.waitForIdle()
        typeInDialog("anything")
        click("Continue")
        compose.onNodeWithText("Encrypted file").assertExists()
        typeInDialog("Wrong!Pass1")
        click("OK")
        // A wrong export password keeps the flow open and shows this platform dialog message.
        assertEquals("That password did not unlock this file. Try again.", latestDialogMessage())
        // Replacement rather than input, so the wrong password left in the field is not appended
        // to.
        compose.onAllNodes(hasSetTextAction(), true).onLast().performTextReplacement(MASTER)
        click("OK")
        // The health check, then the data is replaced and the clients and quotes are back.
        compose.onNodeWithText("Restore Review").assertExists()
        click("Import")
        compose.waitForIdle()
        assertEquals("Restore completed.", ShadowToast.getTextOfLatestToast())
        assertTrue(ClientManager.getAllClients().any { it.name == "Ann Smith" })
        assertNotNull(ClientManager.findQuoteByQuoteId("Q-7001"))
        // The same file picked again keeps the first copy and takes a numbered name.
        assertEquals("picked_backup (1).zip", importPicked().name)
    }

    /**
     * Snapshots dataDir, presses Import, answers the GET_CONTENT request with the picked URI, and
     * returns the one new file; a second call with the same pick yields a numbered name because
     * the first copy is still present.
     */
    private fun importPicked(): File {
        val before = dataDir.listFiles()!!.toSet()
        compose.onNodeWithContentDescription("Import").performClick()
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked.files/1")))
        // The copy finishes after the result is delivered, so the test polls for up to five
        // seconds instead of reading the folder at once.
        compose.waitUntil(5_000) { dataDir.listFiles()!!.size > before.size }
        // single fails if the import added no file or more than one.
        val added = (dataDir.listFiles()!!.toSet() - before).single()
        // The list shows the file once the copy is complete.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(added.name).fetchSemanticsNodes().isNotEmpty() }
        return added
    }

    @Test
    fun plainBackupAfterTheWarningThenDelete() {
        openDataManager()
        compose.onNodeWithContentDescription("Backup").performClick()
        compose.waitForIdle()
        click("Plain file")
        compose.onNodeWithText("Unencrypted export").assertExists()
        click("Continue")
        // The prefix is the plain export's name; readText works on it because this export is not
        // encrypted.
        val plain = dataDir.listFiles()!!.single { it.name.startsWith("N78_BACKUP_PORTABLE") }
        showFileList()
        assertTrue(plain.readText().contains("Ann Smith"))
        // share from the list (the share sheet with the file's type), then delete after the confirmation.
        compose.onNode(hasClickAction() and androidx.compose.ui.test.hasAnyDescendant(hasText(plain.name)), true).performClick()
        compose.waitForIdle()
        // The share sheet is started through the application context as a chooser, and the actual
        // send intent sits in its EXTRA_INTENT.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/json", send.action to send.type)
        // The stream URI's last segment must equal the file name, tying the share to this file.
        assertEquals(plain.name, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        compose.onAllNodesWithContentDescription("Delete file").onFirst().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Delete this backup?").assertExists()
        click("Confirm")
        assertTrue(!plain.exists())
        compose.onNodeWithText(plain.name).assertDoesNotExist()
    }

    @Test
    fun scheduledBackupFolderPickedThenRunNow() {
        // Backup folder: the host's folder picker hands back a tree, "Run backup now" writes the encrypted ZIP there.
        compose.onAllNodes(hasText("Manage cloud backup destination") and hasClickAction()).onFirst().performScrollTo().performClick()
        // A fresh install shows this status until the first scheduled backup runs.
        compose.onNodeWithText("Never backed up").assertExists()
        click("Scheduled backup folder")
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val folder = File(compose.activity.cacheDir, "picked-backup-folder")
        // install returns a tree URI backed by the given cache folder, so files the app writes
        // through it appear in that folder.
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.install(folder)))
        compose.waitForIdle()
        compose.onAllNodes(hasText("Run backup now") and hasClickAction()).onFirst().performScrollTo().performClick()
        // The backup completes after the click returns, so the status text is polled for up to
        // five seconds.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Backed up today").fetchSemanticsNodes().isNotEmpty() }
        val zip = folder.listFiles()!!.single()
        // The folder must hold exactly one file, an encrypted ZIP.
        assertTrue(zip.name.endsWith(".zip") && ExportEncryption.isEncryptedBytes(zip.readBytes()))
    }
}

/**
 * Seeds the client used by every test and returns its id, which saveClient reports inside a
 * message after "ID: ".
 */
fun seedClientAndQuote(): String {
    val cid = ClientManager.saveClient(
        name = "Ann Smith", street = "1 Main St", city = "Springfield", state = "IL", zipCode = "62701",
        contact = "5555550100", email = "ann@example.com", bypassNewClientTierGate = true,
    ).substringAfter("ID: ").trim()
    // The quote is approved and its single item is priced at zero.
    ClientManager.saveFinalizedQuote(
        cid, Quote(quoteId = "Q-7001", clientName = "Ann Smith", items = listOf(LineItem("Roof repair", 1.0, Money.zero())), isApproved = true),
    )
    return cid
}

/** The host app behind a picked file: its display name and its bytes. */
class PickedFileProvider : android.content.ContentProvider() {
    /**
     * Static, so the test can set the file before Robolectric creates the provider instance that
     * reads it.
     */
    companion object { var file: File? = null }
    override fun onCreate() = true
    /**
     * Ignores the URI and arguments and always returns one row holding the file's name; throws if
     * file was never set.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(file!!.name)) }
    /**
     * Every URI reports a ZIP type, whatever file is set.
     */
    override fun getType(uri: Uri) = "application/zip"
    override fun insert(uri: Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
}
