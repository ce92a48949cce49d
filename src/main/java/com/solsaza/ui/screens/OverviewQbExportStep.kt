/*
 * Enumerates three export step values: None, ChooseFormat and PlainUnencrypted.
 */
package com.solsaza.ui.screens

internal enum class OverviewQbExportStep {
    None,
    ChooseFormat,
    PlainUnencrypted
}
