/*
 * Names the three states of a registry export flow, including NONE.
 */
package com.solsaza.ui.screens

internal enum class RegistryExportStep {
    NONE,
    FORMAT_CHOICE,
    PLAIN_WARNING,
}
