/*
 * Shows a modal help dialog whose text is all fixed strings: roster scheduling rules, where the
 * theme choice is stored, and steps for changing the system text size. The caller controls whether
 * the dialog is shown and passes onDismiss, which is its only exit, so that callback must hide the
 * dialog or it stays on screen. Bullet lines go through HelpBullet, which reads its colors from
 * the composable getters in ThemeBridge.
 */
package com.welbelix.solsaza.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun SchedulingHelpDialog(onDismiss: () -> Unit) {
    // Dismissing by the back gesture or an outside tap and pressing the button both call the same
    // onDismiss, so the caller cannot tell them apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                Text("Got it")
            }
        },
        title = { Text("Roster scheduling", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                // The intro, the bullets and the closing line use AppTextSizes.button, while the
                // plain paragraphs below keep the default Text size.
                Text("The generator works out the first day from the period length, then rotates the 8-week template in order and repeats it until everyone can work.", fontSize = AppTextSizes.button)
                Spacer(Modifier.height(8.dp))
                HelpBullet("Every 2 weeks: starts on an odd ISO week, then uses Phase 1, Phase 2, Phase 1, Phase 2.")
                HelpBullet("Every 3 weeks: starts on the Monday nearest the middle Sunday, then uses Phase 2, Phase 3, Phase 1.")
                HelpBullet("Every 4 weeks: starts on an odd ISO week, then follows: 1 -> 2, 3 -> 2, 3 -> 4, 5 -> 6, 7 -> 6, 7 -> 8 -> 3.")
                Spacer(Modifier.height(8.dp))
                // Spacers of 8 dp separate items within a section and 10 dp separate the bold
                // section headings.
                Text("The advanced date inputs are kept only as a fallback for older saved data. Normal generation uses the period-based anchors above.")
                Spacer(Modifier.height(10.dp))
                Text("Theme selection", fontWeight = FontWeight.Bold)
                Text("The Settings tab stores the theme in local saved data, please mind that it's local and may be lost during clearing of application data or uninstall")
                Spacer(Modifier.height(10.dp))
                Text("How to change it in 2024 - Android 15", fontWeight = FontWeight.Bold)
                // The step numbers are part of each string; HelpBullet still puts its own bullet
                // glyph before them.
                HelpBullet("1. Open Settings.")
                HelpBullet("2. Tap Display, then Text size, or search for Text size.")
                HelpBullet("3. Drag the text-size slider left/right to adjust the size.")
                HelpBullet("4. You can also enable Bold text there if needed.")
                Text("If you do not see it, Search for Text size in Settings or check the Display/Accessibility section.", fontSize = AppTextSizes.button)
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = CardElevated
    )
}

/**
 * Draws one indented bullet line; internal, so it is visible anywhere in this module, not just in
 * this file.
 */
@Composable
internal fun HelpBullet(text: String) {
    // Top alignment keeps the glyph beside the first line when long text wraps onto several lines.
    Row(
        modifier = Modifier.padding(start = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The glyph carries a trailing space so it does not touch the text, and it keeps the
        // default size while the text beside it uses the button size.
        Text("\u2022 ", color = GraphiteText, fontWeight = FontWeight.Bold)
        Text(text, color = GraphiteText, fontSize = AppTextSizes.button)
    }
}
