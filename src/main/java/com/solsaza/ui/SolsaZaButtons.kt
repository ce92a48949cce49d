package com.solsaza.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object SolsaZaButtons {
    /** Hauteur commune des boutons principaux. */
    val primaryButtonHeight: Dp = 40.dp

    /**
     * The same 10 dp radius on all four corners.
     */
    val primaryShape: RoundedCornerShape = RoundedCornerShape(10.dp)
}
