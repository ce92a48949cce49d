/*
 * Three tax-share states: Idle, ChooseFormat and PlainUnencrypted.
 */
package com.welbelix.solsaza

internal enum class TaxShareStep {
    Idle,
    ChooseFormat,
    PlainUnencrypted,
}
