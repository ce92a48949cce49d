/*
 * Names each encrypted export prompt kind, with NONE as the value for no prompt.
 */
package com.welbelix.solsaza

internal enum class DataManagerEncryptedExportPrompt {
    NONE,
    REGISTRY_BACKUP,
    CSV,
    ACCOUNTANT_ZIP,
}
