/*
 * Fixed policy cutoff wording, one date only and one with time.
 */
package com.solsaza.core

object PolicyCutoffLabels {
    const val centralDateOnly: String = "August 1, 2026"
    const val centralInstantPhrase: String = "12:01 a.m. Central Time on August 1, 2026"
}
