/*
 * Names the registry export steps, with NONE as the value for no step.
 */
package com.welbelix.solsaza

internal enum class RegistryExportStep {
    NONE,
    FORMAT_CHOICE,
    PLAIN_WARNING,
}
