/*
 * Three states for the client registry spreadsheet export, with None listed first.
 */
package com.solsaza.ui.screens

enum class ClientRegistrySpreadsheetExportStep {
    None,
    ChooseFormat,
    PlainUnencrypted,
}
