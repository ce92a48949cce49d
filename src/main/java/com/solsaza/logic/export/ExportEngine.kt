package com.solsaza.logic.export

import com.solsaza.logic.BusinessClient
import com.solsaza.logic.BusinessTask
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.ItemCatalogItem
import com.solsaza.logic.UserFacingMessages
import kotlin.time.Clock
import kotlinx.serialization.json.Json
import okio.Buffer

/**
 * Builds integrity-wrapped backup JSON and decodes envelopes for import.
 * No file I/O — callers pass strings to the platform (share sheet, clipboard, etc.).
 *
 * - [createBackupPayload] — full restore file; [decodeBackupPayload] checks size and SHA-256 on import.
 * - [createArchiveOffloadPayload] — quotes-only file; includes a cutoff note
 *   in the settings map and the archived ledger slices.
 */
object ExportEngine {

    /** Maximum length of JSON text accepted for a single import. */
    const val MAX_BACKUP_JSON_CHARS = 35_000_000

    /**
     * Used to write the file text and to parse envelopes. Unknown keys are ignored so files
     * carrying extra fields still decode.
     */
    private val prettyJson = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The digest is computed over this compact form on both export and import. Changing any
     * setting here, or the model's fields or defaults, changes the digest, so existing files would
     * fail the check.
     */
    private val stableJson = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Produces lowercase hex of the UTF-8 bytes.
     */
    private fun sha256HexUtf8(s: String): String =
        Buffer().writeUtf8(s).readByteString().sha256().hex()

    fun createBackupPayload(
        settings: Map<String, String>,
        clients: List<BusinessClient>,
        liveExpenses: List<ExpenseRegistry.ExpenseEntry> = emptyList(),
        liveTasks: List<BusinessTask> = emptyList(),
        itemCatalog: List<ItemCatalogItem> = emptyList(),
        jobPhotoBlobs: List<JobPhotoBackupBlob> = emptyList()
    ): String {
        // exportDate also becomes the envelope's exportDate.
        val backup = SolsaZaBackup(
            exportDate = Clock.System.now().toEpochMilliseconds(),
            registrySettings = settings,
            clients = clients,
            liveExpenses = liveExpenses,
            liveTasks = liveTasks,
            itemCatalog = itemCatalog,
            jobPhotoBlobs = jobPhotoBlobs
        )
        return encodeBackupEnvelope(backup)
    }

    /** Keys stripped from the registry copy in an offload file (ledgers are written as explicit fields). */
    private val ARCHIVE_OFFLOAD_STRIPPED_KEYS = setOf("EXPENSE_REGISTRY", "TASK_REGISTRY")

    /**
     * Any existing registry entry with this key is overwritten by the note.
     */
    private const val ARCHIVE_OFFLOAD_NOTE_KEY = "ARCHIVE_OFFLOAD_README"

    /**
     * Quote-only archive envelope: lean [registrySettings], archived clients, archived ledger slices.
     * [cutoffInclusiveIso] is YYYY-MM-DD (inclusive).
     */
    fun createArchiveOffloadPayload(
        registrySettings: Map<String, String>,
        archivedRecordClients: List<BusinessClient>,
        archivedExpenses: List<ExpenseRegistry.ExpenseEntry>,
        archivedTasks: List<BusinessTask>,
        cutoffInclusiveIso: String
    ): String {
        // Ledger keys are dropped because the ledgers are written as explicit fields instead.
        val lean = registrySettings
            .mapNotNull { (k, v) -> if (k in ARCHIVE_OFFLOAD_STRIPPED_KEYS) null else k to v }
            .toMap()
            .toMutableMap()
        lean[ARCHIVE_OFFLOAD_NOTE_KEY] =
            "N78-Ops archive offload (cutoff inclusive yyyy-MM-dd): ${cutoffInclusiveIso}. " +
                "Clients in this file list only quotes removed from the device; see archivedExpenses / archivedTasks."

        val backup = SolsaZaBackup(
            exportDate = Clock.System.now().toEpochMilliseconds(),
            registrySettings = lean,
            clients = archivedRecordClients,
            archivedExpenses = archivedExpenses,
            archivedTasks = archivedTasks,
            archiveOffloadCutoffInclusive = cutoffInclusiveIso
        )
        return encodeBackupEnvelope(backup)
    }

    private fun encodeBackupEnvelope(backup: SolsaZaBackup): String {
        // Hashes the payload's compact encoding, not the pretty text, so whitespace in the file
        // never affects the check.
        val canonical = stableJson.encodeToString(SolsaZaBackup.serializer(), backup)
        val digestHex = sha256HexUtf8(canonical)
        val envelope = SolsaZaBackupEnvelope(
            format = 1,
            exportDate = backup.exportDate,
            payload = backup,
            payloadSha256Hex = digestHex
        )
        return prettyJson.encodeToString(SolsaZaBackupEnvelope.serializer(), envelope)
    }

    /** Preferred decode entry: [MAX_BACKUP_JSON_CHARS], SHA-256 vs payload, then [BackupPayloadSanitizer]. */
    fun decodeBackupPayload(jsonString: String): Result<SolsaZaBackup> {
        // Checked before parsing so oversized input is never parsed. This counts chars, not bytes.
        if (jsonString.length > MAX_BACKUP_JSON_CHARS) {
            return Result.failure(
                IllegalArgumentException(
                    "That backup file is too large to open safely on this device."
                )
            )
        }
        return try {
            val envelope = prettyJson.decodeFromString(SolsaZaBackupEnvelope.serializer(), jsonString)
            // Re-encodes the decoded payload with the same settings as export, so a matching
            // digest requires an identical model encoding.
            val canonical = stableJson.encodeToString(SolsaZaBackup.serializer(), envelope.payload)
            val actual = sha256HexUtf8(canonical)
            // Case-insensitive, so uppercase hex digests are also accepted.
            if (!actual.equals(envelope.payloadSha256Hex, ignoreCase = true)) {
                error("This backup file failed its integrity check. It may be damaged or edited; try another copy.")
            }
            // The sanitizer runs only after the integrity check has passed.
            BackupPayloadSanitizer.validationErrorOrNull(envelope.payload)?.let { code ->
                error(UserFacingMessages.backupPayloadRejected(code))
            }
            Result.success(envelope.payload)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Same checks as [decodeBackupPayload]; returns null on failure. */
    fun decodeBackup(jsonString: String): SolsaZaBackup? = decodeBackupPayload(jsonString).getOrNull()
}
