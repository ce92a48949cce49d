/*
 * Offers two destructive reset paths that run the same stages in order. First the registry is
 * cleared, then the vault directory under internal files is deleted, then everything inside
 * N78-Ops under the app's external Documents directory is deleted. Each stage has its own
 * try/catch, so a failure is logged and the later stages still run. The Boolean returned reflects
 * only the registry stage. A full purge keeps BUSINESS_PROFILE. A factory reset does not keep it
 * and, for tiers other than BASIC, also deletes tagged calendar events, blocking the calling
 * thread while it does so.
 */
package com.welbelix.solsaza.logic

import android.content.Context
import android.os.Environment
import android.util.Log

import com.welbelix.solsaza.BuildConfig
import com.welbelix.solsaza.platform.VaultPaths
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import com.solsaza.logic.ClientManager
import com.solsaza.logic.FactoryResetLogic
import com.solsaza.logic.FileRegistry
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.QuoteScheduleUndoHandoff
import com.solsaza.logic.calendar.CalendarProvider

import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class RegistryPurge(private val context: Context) {
    /**
     * Wipes the registry + IND vault + on-device export documents under [Environment.DIRECTORY_DOCUMENTS]/N78-Ops,
     * preserving the BUSINESS_PROFILE entry.
     *
     * @return true if the registry was cleared without exception.
     */
    fun executeFullPurge(): Boolean {
        var registryCleared = false
        try {
            // Pending saves are flushed first so the BUSINESS_PROFILE read below includes any
            // queued write.
            ClientManager.registryManager?.fileRegistry?.flushPendingSaves()
            // When ClientManager has no registry manager, a fresh FileRegistry on this context is
            // used instead.
            val reg = ClientManager.registryManager?.fileRegistry ?: FileRegistry(context)
            // The profile is read before clearAll and written back after it. A null result means
            // there is nothing to restore.
            val savedProfile = reg.loadData("BUSINESS_PROFILE")
            reg.clearAll()
            if (savedProfile != null) {
                reg.saveData("BUSINESS_PROFILE", savedProfile)
            }
            // The flag is set before the in-memory reloads, so an exception in refresh or reload
            // still returns true.
            registryCleared = true
            ClientManager.refreshFromStorage()
            ProfileManager.reloadFromRegistry()
        } catch (e: Exception) {
            Log.e("SOLSAZA", "Registry purge: clearAll failed", e)
        }

        try {
            val internalFilesDir = context.filesDir
            val internalVaultDir = VaultPaths.resolveVaultDir(internalFilesDir)
            // The Boolean from deleteRecursively is ignored. A partial delete is not reported.
            if (internalVaultDir.exists()) {
                internalVaultDir.deleteRecursively()
            }
        } catch (e: Exception) {
            Log.e("SOLSAZA", "Registry purge: IND_Vault cleanup failed", e)
        }

        val docDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "N78-Ops")
        try {
            if (docDir.exists() && docDir.isDirectory) {
                // Only the children are deleted, so the N78-Ops folder itself remains. A null
                // listFiles result deletes nothing.
                docDir.listFiles()?.forEach { it.deleteRecursively() }
            }
            if (BuildConfig.DEBUG) {
                Log.d("SOLSAZA", "Registry purge: external SolsaZa docs cleared")
            }
        } catch (e: Exception) {
            Log.e("SOLSAZA", "Registry purge: external docs cleanup failed", e)
        }
        return registryCleared
    }

    /**
     * Destructive vault wipe plus **SolsaZa-tagged** calendar rows (BASIC skips calendar).
     *
     * @return true if the registry was cleared without exception.
     */
    fun executeFactoryReset(): Boolean {
        // The tier is captured before the wipe, so the calendar decision below uses the tier that
        // was in effect when the reset began.
        val prevRunOnPreviousTier = FeatureManager.userTier
        var registryCleared = false
        try {
            // A false result from wipeCoreRegistry triggers the manual fallback below. An
            // exception skips the fallback and leaves the flag false.
            registryCleared = FactoryResetLogic.wipeCoreRegistry()
            if (!registryCleared) {
                val reg = FileRegistry(context.applicationContext)
                reg.flushPendingSaves()
                reg.clearAll()
                ClientManager.clearRegistry()
                ProfileManager.reloadFromRegistry()
                QuoteScheduleUndoHandoff.clear()
                // The fallback reports success only after every step in it has completed.
                registryCleared = true
            }
        } catch (e: Exception) {
            Log.e("SOLSAZA", "Registry purge: factory reset clearAll failed", e)
        }

        // BASIC users skip calendar cleanup entirely.
        if (prevRunOnPreviousTier != UserTier.BASIC) {
            try {
                val now = Instant.now()
                // The window runs from 730 days before now to 1095 days after now, in epoch
                // millis, about two years back and three forward. Tagged events outside it are
                // left in place.
                val rangeStart = now.minus(730L, ChronoUnit.DAYS).toEpochMilli()
                val rangeEnd = now.plus(1095L, ChronoUnit.DAYS).toEpochMilli()
                // runBlocking holds the calling thread until the IO-dispatched delete returns its
                // count.
                val n = runBlocking(Dispatchers.IO) {
                    CalendarProvider(context.applicationContext)
                        .deleteSolsaZaTaggedDeviceEventsInRange(rangeStart, rangeEnd)
                }
                if (BuildConfig.DEBUG && n > 0) {
                    Log.d("SOLSAZA", "Registry purge: factory reset removed $n SolsaZa-tagged calendar events")
                }
            } catch (e: Exception) {
                Log.e("SOLSAZA", "Registry purge: factory reset calendar cleanup failed", e)
            }
        }

        // Vault and document cleanup run whether or not the registry wipe succeeded.
        try {
            val internalFilesDir = context.filesDir
            val internalVaultDir = VaultPaths.resolveVaultDir(internalFilesDir)
            if (internalVaultDir.exists()) {
                internalVaultDir.deleteRecursively()
            }
        } catch (e: Exception) {
            Log.e("SOLSAZA", "Registry purge: factory reset vault cleanup failed", e)
        }

        val docDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "N78-Ops")
        try {
            if (docDir.exists() && docDir.isDirectory) {
                docDir.listFiles()?.forEach { it.deleteRecursively() }
            }
            if (BuildConfig.DEBUG) {
                Log.d("SOLSAZA", "Registry purge: factory reset external SolsaZa docs cleared")
            }
        } catch (e: Exception) {
            Log.e("SOLSAZA", "Registry purge: factory reset external docs cleanup failed", e)
        }
        // The result is true if either wipeCoreRegistry or the fallback succeeded. It says nothing
        // about the calendar, vault or document cleanup.
        return registryCleared
    }
}
