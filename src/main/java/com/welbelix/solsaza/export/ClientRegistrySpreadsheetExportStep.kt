package com.welbelix.solsaza.export

/**
 * Where the user is in the client registry spreadsheet export flow.
 */
enum class ClientRegistrySpreadsheetExportStep {
    /**
     * None is the idle state; the other two entries are steps within the flow.
     */
    None,
    ChooseFormat,
    PlainUnencrypted,
}
