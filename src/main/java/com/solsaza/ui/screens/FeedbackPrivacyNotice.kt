/*
 * Renders a feedback privacy card: a fixed explanation of what the feedback email is described as
 * including, plus a button that shows or hides a scrollable preview. The preview text comes from
 * Sanitizer.getSanitizedSummary, fed with the foundations map that RegistryEditor returned when
 * the panel first composed. The only mutable state is the local showPreview flag, and the summary
 * is produced only while the preview is open.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solsaza.logic.core.RegistryEditor
import com.solsaza.logic.core.Sanitizer
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.groupedSurface
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Takes no parameters and reports nothing upward, so a host only places it in a layout.
 */
@Composable
fun FeedbackPrivacyNotice() {
    // Plain remember, not rememberSaveable, so the preview starts hidden and closes again whenever
    // the panel leaves composition or the activity is recreated.
    var showPreview by remember { mutableStateOf(false) }
    // remember with no keys keeps the map read on first composition, so later changes to the
    // stored foundation keys are not reflected until this panel leaves and re-enters
    // composition.
    val currentFoundations = remember { RegistryEditor.getCurrentFoundations() }
    
    // Only the card tint reads the theme; the border, text and button colours come from fixed app
    // constants and do not follow scheme changes.
    val scheme = MaterialTheme.colorScheme
    
    // Panel container: themed card with a cobalt border
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // The container is primaryContainer at 15% alpha, so the card's shade depends on whatever
        // surface lies beneath it.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = scheme.primaryContainer.copy(alpha = 0.15f),
            border = BorderStroke(1.dp, cobaltPrimary.copy(alpha = 0.2f))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null contentDescription keeps accessibility services from announcing the
                    // icon; the heading text beside it carries the meaning.
                    Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(20.dp), tint = cobaltPrimary)
                    Spacer(Modifier.width(8.dp))
                    Text("Privacy Shield Active", color = cobaltPrimary, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
                // This wording is hard-coded and is not derived from Sanitizer, so any change to
                // what the summary contains needs a matching edit here.
                Text(
                    "The email adds aggregate counts (clients, quotes, invoice-sent, tasks) and " +
                        "non-identifying settings—not client names, addresses, quote line items, " +
                        "vault contents, or master-password material. Tax and discount keys only " +
                        "show whether a value is present, not the numbers.",
                    color = graphiteText,
                    fontSize = AppTextSizes.button,
                    lineHeight = AppTextSizes.lineBody
                )
                
                Spacer(Modifier.height(16.dp))
                // Each tap inverts showPreview, which recomposes both the label below and the
                // preview branch.
                Button(
                    onClick = { showPreview = !showPreview },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = cobaltPrimary,
                        contentColor = solsaZaStandardBrandWhite
                    )
                ) {
                    Text(
                        if (showPreview) "Hide Log Preview" else "View Sanitized Log",
                        color = solsaZaStandardBrandWhite,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                
                // When false, the preview block is not composed at all, so Sanitizer is not called
                // until the user first opens it.
                if (showPreview) {
                    Spacer(Modifier.height(8.dp))
                    // Scrollable preview of the sanitized summary
                    Surface(
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        shape = RoundedCornerShape(4.dp),
                        color = groupedSurface,
                        border = BorderStroke(1.dp, cardStroke.copy(alpha = 0.6f))
                    ) {
                        // The fixed 120dp height with verticalScroll lets a long summary scroll
                        // inside the box instead of growing the card; the padding comes after the
                        // scroll modifier, so it scrolls with the text.
                        Box(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
                            // Called during composition and not remembered, so the summary is
                            // rebuilt whenever this branch recomposes, always from the map
                            // captured on first composition.
                            Text(
                                Sanitizer.getSanitizedSummary(currentFoundations),
                                color = textDim,
                                fontSize = AppTextSizes.button
                            )
                        }
                    }
                }
            }
        }
    }
}
