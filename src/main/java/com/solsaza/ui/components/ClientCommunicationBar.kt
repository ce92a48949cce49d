/*
 * Draws a full-width outlined card holding three equal-width buttons, Call, Text and Email, each
 * of which only forwards its click to the matching caller-supplied lambda. The bar keeps no state
 * of its own, so the caller decides what each action does.
 */
package com.solsaza.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.theme.AppTextSizes

/** Contact strip: Call, Text, and Email rendered as distinct buttons. */
@Composable
fun ClientCommunicationBar(
    onCallClick: () -> Unit,
    onTextClick: () -> Unit,
    onEmailClick: () -> Unit
) {
    // The card takes its fill and its 1dp outline from the shared theme values cardElevated and
    // cardStroke, and rounds its corners at 12dp.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke)
    ) {
        // The 12dp padding insets the buttons from the card edge. spacedBy(8.dp) leaves two 8dp
        // gaps, 16dp in all, which come out of the width before the weights share out the rest.
        Row(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each of the three buttons has weight 1f, so each gets a third of the remaining
            // width. For example, a 360dp row minus 24dp padding and 16dp gaps leaves 320dp, about
            // 106.7dp per button. heightIn sets a 48dp minimum height but lets a button grow
            // taller if its content needs more room.
            Button(
                onClick = onCallClick,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                colors = SolsaZaFilledPrimaryButtonColors(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
            ) {
                // The icon has a null contentDescription, so accessibility services skip it and
                // the label text next to it carries the button's meaning.
                Icon(Icons.Default.Phone, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp))
                // The label is 4sp smaller than the theme's md size, so a theme md of 18sp would
                // give a 14sp label.
                Text(
                    "Call",
                    fontSize = (AppTextSizes.md.value - 4).sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // This button uses the same layout as Call, and only the callback, icon and label
            // differ. Any styling change has to be copied to all three buttons.
            Button(
                onClick = onTextClick,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                colors = SolsaZaFilledPrimaryButtonColors(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
            ) {
                // The AutoMirrored icon flips horizontally in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.Message, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(6.dp))
                Text(
                    "Text",
                    fontSize = (AppTextSizes.md.value - 4).sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Email is the last button, so the Row places the three buttons in start-to-end order:
            // Call, Text, Email.
            Button(
                onClick = onEmailClick,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                colors = SolsaZaFilledPrimaryButtonColors(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp)
            ) {
                Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(20.dp))
                // The spacer puts a fixed 6dp gap between the icon and the label.
                Spacer(Modifier.width(6.dp))
                Text(
                    "Email",
                    fontSize = (AppTextSizes.md.value - 4).sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
