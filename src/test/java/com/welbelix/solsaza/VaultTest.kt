package com.welbelix.solsaza

import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solsaza.logic.ClientManager
import com.solsaza.security.SecurityKernel
import com.solsaza.security.VaultSecurity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings → Data & backups → Secure storage: the identity vault and its master password. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(BehindExpiry {
        seedOneClientBusiness()
        SecurityKernel.injectSecret("tax id", "12-3456789")
        SecurityKernel.injectSecret("api key", "k-42")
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
        // Lock from the top bar: the entries are hidden again.
        compose.onNodeWithContentDescription("Reset").performClick()
        compose.waitForIdle()
        tap("Lock secure storage")
        assertTrue(compose.onAllNodesWithText("Unlock").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("12-3456789").fetchSemanticsNodes().isEmpty() || compose.onAllNodesWithText("k-42").fetchSemanticsNodes().isEmpty())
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
        assertTrue(VaultSecurity.validateBackupPassword(MASTER))
        type(0, MASTER)
        tap("Save new password")
        assertTrue(VaultSecurity.validateBackupPassword("N3w!Passw0rd"))
        assertFalse(VaultSecurity.validateBackupPassword(MASTER))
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
    }
}
