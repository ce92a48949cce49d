package com.solsaza.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.Pair
import kotlin.to

/**
 * État partagé pour ouvrir une fiche d’aide contextuelle depuis n’importe quel écran.
 */
class SolsaZaHelpSheetState {
    // Observable, so readers recompose on change; only show, which replaces any open sheet, and
    // dismiss write it.
    var sheet by mutableStateOf<Pair<String, String>?>(null)
        private set

    fun show(title: String, body: String) {
        sheet = title to body
    }

    fun dismiss() {
        sheet = null
    }
}
