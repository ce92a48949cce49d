package com.welbelix.solsaza

/**
 * Private to this file, so other files cannot reference these presets.
 */
private enum class AccountantPeriodPreset {
    AllTime,
    YearToDate,
    Last90Days,
    Custom
}
