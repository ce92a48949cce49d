package com.solsaza.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Style commun des fenêtres de dialogue : forme et couleur de fond. */
object SolsaZaDialogChrome {
    /**
     * 28 dp radius on all four corners.
     */
    val dialogShape: RoundedCornerShape = RoundedCornerShape(28.dp)

    @Composable
    fun dialogContainerColor(): Color = cardElevated
}
