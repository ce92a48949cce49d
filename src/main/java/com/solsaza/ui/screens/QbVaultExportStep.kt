/*
 * Enumerates three vault export step values: None, ChooseFormat, PlainUnencrypted.
 */
package com.solsaza.ui.screens

internal enum class QbVaultExportStep {
    None,
    ChooseFormat,
    PlainUnencrypted
}
