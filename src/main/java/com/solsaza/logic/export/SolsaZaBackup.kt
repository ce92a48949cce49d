package com.solsaza.logic.export

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessTask
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.ItemCatalogItem
import kotlinx.serialization.Serializable

/**
 * Serializable backup model.
 * Carries a version string so the format of a backup can be told apart.
 */
@Serializable
data class SolsaZaBackup(
    val exportDate: Long,
    /** Operational settings snapshot (all values as strings). */
    val registrySettings: Map<String, String>,
    val clients: List<BusinessClient>,
    val version: String = "1.3.0-FULL-REGISTRIES",
    val archivedExpenses: List<ExpenseRegistry.ExpenseEntry> = emptyList(),
    val archivedTasks: List<BusinessTask> = emptyList(),
    val archiveOffloadCutoffInclusive: String? = null,
    val liveExpenses: List<ExpenseRegistry.ExpenseEntry> = emptyList(),
    val liveTasks: List<BusinessTask> = emptyList(),
    val itemCatalog: List<ItemCatalogItem> = emptyList(),
    /** Job photos included in the backup. */
    val jobPhotoBlobs: List<JobPhotoBackupBlob> = emptyList()
)
