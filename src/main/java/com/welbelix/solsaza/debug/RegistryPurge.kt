package com.welbelix.solsaza.debug

import android.content.Context
import android.os.Environment
import android.util.Log
import com.welbelix.solsaza.BuildConfig
import com.welbelix.solsaza.platform.VaultPaths
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.ProfileManager
import java.io.File
import kotlin.io.deleteRecursively

/**
 * Debug purge: clears the registry (keeping the business profile), wipes **`IND_Vault`**
 * and the contents of `getExternalFilesDir(Documents)/N78-Ops/`, then reloads [ClientManager]
 * and [ProfileManager].
 */
class RegistryPurge(private val context: Context) {

    /**
     * Returns true if the registry was cleared.
     */
    fun executeFullPurge(): Boolean {
        var ok = false
        try {
            val registry = FileRegistry(context)
            // Snapshot business profile so we can restore it after clearing the rest of the registry.
            val savedProfile = registry.loadData("BUSINESS_PROFILE")

            registry.clearAll()

            // Restore if present.
            savedProfile?.let { registry.saveData("BUSINESS_PROFILE", it) }
            // The result reflects only the registry clear and restore. Vault and external cleanup
            // failures never change it.
            ok = true

            ClientManager.refreshFromStorage()
            ProfileManager.reloadFromRegistry()
        } catch (t: Exception) {
            Log.e("SOLSAZA", "Registry purge: clearAll failed", t)
        }

        // Runs even if the registry step threw, so files are removed regardless.
        try {
            val vaultRoot = VaultPaths.resolveVaultDir(context.filesDir)
            if (vaultRoot.exists()) {
                vaultRoot.deleteRecursively()
            }
        } catch (t: Exception) {
            Log.e("SOLSAZA", "Registry purge: IND_Vault cleanup failed", t)
        }

        // External files under getExternalFilesDir(Documents).
        val androidDocsRoot = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "N78-Ops")
        try {
            if (androidDocsRoot.exists() && androidDocsRoot.isDirectory) {
                // Deletes only the children, leaving the N78-Ops directory itself in place. A null
                // listing is skipped.
                androidDocsRoot.listFiles()?.forEach { child ->
                    child.deleteRecursively()
                }
            }
            if (BuildConfig.DEBUG) {
                Log.d("SOLSAZA", "Registry purge: external SolsaZa docs cleared")
            }
        } catch (t: Exception) {
            Log.e("SOLSAZA", "Registry purge: external docs cleanup failed", t)
        }

        return ok
    }
}
