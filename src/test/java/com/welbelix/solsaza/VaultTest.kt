package com.welbelix.solsaza

import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Environment
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solsaza.logic.ClientManager
import com.solsaza.security.SecurityKernel
import com.solsaza.security.VaultSecurity
import com.solsaza.ui.UiCopy
import com.solsaza.ui.UiCopyVault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Settings → Data & backups → Secure storage: the identity vault, its master password and device biometrics;
 * the secure window; the sensitive clipboard and secure delete where the app uses them.
 */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val name = TestName()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(name).around(BehindExpiry {
        // The firstRun* tests start from a fresh install (guided setup).
        if (!name.methodName.startsWith("firstRun")) {
            seedOneClientBusiness()
            SecurityKernel.injectSecret("tax id", "12-3456789")
            SecurityKernel.injectSecret("api key", "k-42")
        }
    }).around(compose)

    private fun dump() = compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { printScreen(it) }

    private fun tap(text: String) {
        compose.onAllNodesWithText(text)[0].also { runCatching { it.performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** The [index]-th text field on screen (labels are not merged into the field). */
    private fun type(index: Int, value: String) {
        compose.onAllNodes(hasSetTextAction(), true)[index].performTextReplacement(value)
        compose.waitForIdle()
    }

    private fun openVault() {
        compose.pressStartDialogsOk()
        tap("Settings")
        tap("Data & backups")
        tap("Secure storage")
    }

    private fun unlock(password: String) {
        type(0, password)
        tap("Unlock")
    }

    private val secureFlag get() = compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE

    @Test
    fun setsMasterPasswordRefusingAWeakOneThenUnlocksShowsAndDeletesEntriesAndLocks() {
        openVault()
        // No master password yet: the setup dialog asks for one and refuses a weak one.
        type(1, "weakpass")
        type(2, "weakpass")
        tap("SAVE")
        compose.onNodeWithText("Add uppercase, lowercase, a number, and a symbol (for example ! or #).").assertExists()
        type(1, MASTER)
        type(2, MASTER)
        tap("SAVE")
        assertTrue(VaultSecurity.validateBackupPassword(MASTER))
        // A wrong password is refused; the right one shows the entries unsealed.
        unlock("Wr0ng!Pass")
        compose.onNodeWithText("That code didn\u2019t match. Try again.").assertExists()
        unlock(MASTER)
        compose.onNodeWithText("12-3456789").assertExists()
        compose.onNodeWithText("k-42").assertExists()
        // Delete one entry.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Delete secure entry"))[1].performClick()
        compose.waitForIdle()
        tap("DELETE")
        assertEquals(1, ClientManager.registryManager!!.loadVault().size)
        // Lock from the top bar: the dialog says it locks (the entries stay stored) and they are hidden again.
        compose.onNodeWithContentDescription("Reset").performClick()
        compose.waitForIdle()
        compose.onNodeWithText(UiCopyVault.emergencyLockTitle).assertExists()
        tap("Lock secure storage")
        assertTrue(compose.onAllNodesWithText("Unlock").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("12-3456789").fetchSemanticsNodes().isEmpty() || compose.onAllNodesWithText("k-42").fetchSemanticsNodes().isEmpty())
        // Locking clears the typed password, so Unlock alone does not open it again.
        tap("Unlock")
        assertTrue(compose.onAllNodesWithText("12-3456789").fetchSemanticsNodes().isEmpty() && compose.onAllNodesWithText("k-42").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun changesMasterPasswordOnlyWithTheCurrentOneAndOpensWithTheNewOne() {
        VaultSecurity.setMasterPassword(MASTER)
        openVault()
        unlock(MASTER)
        tap("Change password")
        type(0, "Wr0ng!Pass")
        type(1, "N3w!Passw0rd")
        type(2, "N3w!Passw0rd")
        tap("Save new password")
        compose.onNodeWithText("That code didn\u2019t match. Try again.").assertExists()
        assertTrue(VaultSecurity.validateBackupPassword(MASTER))
        type(0, MASTER)
        tap("Save new password")
        assertTrue(VaultSecurity.validateBackupPassword("N3w!Passw0rd"))
        assertFalse(VaultSecurity.validateBackupPassword(MASTER))
        // Locked, the vault opens with the new password.
        compose.onNodeWithContentDescription("Reset").performClick()
        compose.waitForIdle()
        tap("Lock secure storage")
        unlock("N3w!Passw0rd")
        compose.onNodeWithText("12-3456789").assertExists()
    }

    @Test
    fun unlocksWithDeviceBiometricsAndLocksItselfAfterIdle() {
        VaultSecurity.setMasterPassword(MASTER)
        openVault()
        tap(UiCopyVault.biometricUnlock)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        compose.onNodeWithText("12-3456789").assertExists()
        // Over 30 s (wall clock) without a tap: the next tick of the idle timer locks the vault.
        Thread.sleep(30_500)
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("12-3456789").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Unlock").assertExists()
    }

    @Test
    fun firstRunGeneratedBackupPasswordIsCopiedAsSensitive() {
        compose.pressStartDialogsOk()
        // Guided setup: identity, then device verification instead of a typed master password.
        val width = compose.onAllNodes(isRoot()).fetchSemanticsNodes().first().size.width
        fun shown(label: String) = compose.onAllNodes(hasText(label, substring = true)).let { all ->
            all[all.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= 0f && it.boundsInRoot.left < width }]
        }
        listOf("Business Name" to "Rivera Repairs", "Contact *" to "Jordan Rivera", "Phone *" to "2175550100")
            .forEach { (label, text) -> shown(label).performScrollTo().performTextReplacement(text) }
        shown("Next").performScrollTo().performClick()
        compose.waitForIdle()
        // Both password fields left empty (this build prefills sample values).
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).fetchSemanticsNodes().indices.forEach {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))[it].performTextReplacement("")
        }
        tap(UiCopy.Provisioning.securityVerifyDevice)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        compose.onNode(hasText("Next") and hasAnySibling(hasText(UiCopy.Provisioning.securitySectionTitle))).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        tap(UiCopy.Provisioning.copyBackupPassword)
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(ClientManager.registryManager!!.loadVaultPassword(), clip.getItemAt(0).text.toString())
        assertTrue(clip.description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    }

    @Test
    fun plainClientSpreadsheetExportSecurelyReplacesThePreviousFile() {
        val previous = File(compose.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "N78-Ops/ClientRegistry.csv")
            .apply { parentFile!!.mkdirs(); writeText("stale export") }
        // A second name for the old file's data: a plain rewrite would show the new CSV through it.
        val oldData = Files.createLink(File(previous.parentFile, "old-export").toPath(), previous.toPath()).toFile()
        compose.pressStartDialogsOk()
        tap("Clients")
        tap("CREA EXCEL")
        tap("Plain file")
        tap("Continue")
        // The old file was wiped and deleted before the new CSV took its name.
        assertEquals(0L, oldData.length())
        assertTrue(previous.readText().contains("\"Ann Smith\""))
    }

    @Test
    fun vaultScreenMarksTheWindowSecure() {
        VaultSecurity.setMasterPassword(MASTER)
        compose.pressStartDialogsOk()
        assertEquals(0, secureFlag)
        tap("Settings")
        tap("Data & backups")
        tap("Secure storage")
        assertTrue(secureFlag != 0)
        // Back on the data hub (secure too) the flag stays; leaving the last secure screen clears it.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        assertTrue(secureFlag != 0)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        assertEquals(0, secureFlag)
    }
}
