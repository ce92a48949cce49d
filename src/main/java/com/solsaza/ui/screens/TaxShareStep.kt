/*
 * These are three steps in a tax share flow; their ordinals follow declaration order, so Idle is
 * zero.
 */
package com.solsaza.ui.screens

private enum class TaxShareStep {
    Idle,
    ChooseFormat,
    PlainUnencrypted,
}
