/*
 * Checks a decoded backup against fixed size limits before a full restore. It returns the first
 * limit it finds broken as an error key, or null when every check passes. The checks run in a
 * fixed order: client count, registry entry lengths, registry entry count, per-client field
 * lengths, list sizes, then photo count and per-photo length.
 */
package com.solsaza.logic.export

/** Bounds and structural checks before applying a full backup restore. */
object BackupPayloadSanitizer {

    /**
     * Length limits apply to Kotlin String.length, so they count UTF-16 characters, not bytes.
     */
    const val MAX_REGISTRY_ENTRIES = 25_000
    const val MAX_KEY_LEN = 512
    const val MAX_VALUE_LEN = 2_000_000
    const val MAX_CLIENTS = 50_000
    const val MAX_NAME_LEN = 500
    const val MAX_CLIENT_ID_LEN = 32

    /**
     * These caps are private, unlike the caps above, so callers cannot read them.
     */
    private const val MAX_ARCHIVED_SIDE_LIST = 200_000
    private const val MAX_LIVE_REGISTRY_LIST = 200_000
    private const val MAX_JOB_PHOTO_BLOBS = 500
    /** Base64 length per photo (~6MB decoded). */
    private const val MAX_JOB_PHOTO_B64_LEN = 8_000_000

    /** Null if the backup may be applied; otherwise a stable error key. */
    fun validationErrorOrNull(backup: SolsaZaBackup): String? {
        // The first failing check wins. A backup with too many clients and an over-long registry
        // key reports only TOO_MANY_CLIENTS.
        if (backup.clients.size > MAX_CLIENTS) return "TOO_MANY_CLIENTS"
        for ((k, v) in backup.registrySettings) {
            if (k.length > MAX_KEY_LEN) return "REGISTRY_KEY_TOO_LONG"
            if (v.length > MAX_VALUE_LEN) return "REGISTRY_VALUE_TOO_LONG"
        }
        // Entry lengths are checked before the entry count. So 30,000 entries with one
        // 600-character key report REGISTRY_KEY_TOO_LONG.
        if (backup.registrySettings.size > MAX_REGISTRY_ENTRIES) return "TOO_MANY_REGISTRY_KEYS"
        for (c in backup.clients) {
            if (c.id.length > MAX_CLIENT_ID_LEN) return "CLIENT_ID_TOO_LONG"
            if (c.name.length > MAX_NAME_LEN) return "CLIENT_NAME_TOO_LONG"
            if (c.companyName.length > MAX_NAME_LEN) return "BUSINESS_NAME_TOO_LONG"
        }
        if (backup.archivedExpenses.size > MAX_ARCHIVED_SIDE_LIST) return "TOO_MANY_ARCHIVED_EXPENSES"
        if (backup.archivedTasks.size > MAX_ARCHIVED_SIDE_LIST) return "TOO_MANY_ARCHIVED_TASKS"
        if (backup.liveExpenses.size > MAX_LIVE_REGISTRY_LIST) return "TOO_MANY_LIVE_EXPENSES"
        if (backup.liveTasks.size > MAX_LIVE_REGISTRY_LIST) return "TOO_MANY_LIVE_TASKS"
        if (backup.itemCatalog.size > MAX_LIVE_REGISTRY_LIST) return "TOO_MANY_CATALOG_ITEMS"
        // The photo count is checked before any blob is scanned, so at most 500 lengths are ever
        // inspected.
        if (backup.jobPhotoBlobs.size > MAX_JOB_PHOTO_BLOBS) return "TOO_MANY_JOB_PHOTOS"
        for (b in backup.jobPhotoBlobs) {
            if (b.contentBase64.length > MAX_JOB_PHOTO_B64_LEN) return "JOB_PHOTO_BLOB_TOO_LARGE"
        }
        return null
    }
}
