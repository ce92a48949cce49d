package com.welbelix.solsaza

/**
 * Period presets for the accountant export.
 */
internal enum class AccountantPeriodPreset {
    AllTime,
    YearToDate,
    Last90Days,
    Custom
}
