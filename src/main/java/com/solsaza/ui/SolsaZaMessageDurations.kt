package com.solsaza.ui

/**
 * Durées d’affichage normalisées pour les messages.
 */
object SolsaZaMessageDurations {
    /** Messages courants. */
    const val ROUTINE_MS: Long = 4_000

    /** Messages importants. */
    const val IMPORTANT_MS: Long = 10_000
}
