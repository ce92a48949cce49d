/*
 * Draws a full-width clickable bar with its label uppercased, centred on a single line and cut
 * with an ellipsis when it is too long. The enabled flag controls three things: the background
 * alpha, the text alpha and whether clicks are accepted.
 */
package com.solsaza.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Barre d'action pleine largeur : label en majuscules sur une ligne, ellipsis si manque de place */
@Composable
fun SolsaZaActionBar(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val bg = if (enabled) {
        cobaltPrimary
    } else {
        cobaltPrimary.copy(alpha = .38f)
    }
    val fg = if (enabled) solsaZaStandardBrandWhite else solsaZaStandardBrandWhite.copy(alpha = .45f)
    // Background and clickable come before padding, so the 10 dp by 6 dp inset is both filled and
    // part of the touch target.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(bg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // softWrap = false with maxLines = 1 keeps the label on one line. Overflow becomes an
        // ellipsis instead of making the bar taller.
        Text(
            text = label.uppercase(),
            color = fg,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
