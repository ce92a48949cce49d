package com.solsaza.ui

/** Relais des messages vers le gestionnaire enregistré ; ignoré si aucun n'est défini. */
internal object SolsaZaAppMessageBridge {
    /**
     * Holds one handler only; assigning a new one replaces the previous.
     */
    var showMessage: ((message: String, durationMs: Long) -> Unit)? = null

    fun show(message: String, durationMs: Long) {
        showMessage?.invoke(message, durationMs)
    }
}
