/*
 * Shows a full-screen, vertically centred notice that the beta test build has ended, with a body
 * text chosen by the current user tier, a dimmer secondary note and a full-width Exit button. The
 * screen holds no state of its own. Leaving the app is handed to the caller through onExitApp.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight

import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.core.FeatureManager
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.UiCopy
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.theme.AppTextSizes

/**
 * The Exit button is the only interactive element, and it only calls onExitApp; the screen never
 * closes anything itself.
 */
@Composable
fun PremiumTestExpiredScreen(onExitApp: () -> Unit) {
    ProfessionalBackground {
        Column(
            Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Beta test build has ended",
                color = cobaltPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(16.dp))
            // The wording comes from UiCopy and depends on FeatureManager.userTier as read when
            // this text is composed.
            Text(
                UiCopy.TesterBuild.premiumTestExpiredBody(FeatureManager.userTier),
                color = graphiteText,
                fontSize = AppTextSizes.md,
            )
            Spacer(Modifier.height(12.dp))
            // This note uses the dim colour and the smaller button text size so that it reads as
            // secondary to the tier-specific body above it.
            Text(
                "The full app no longer runs in this APK after the test window, but **Backup / Data** stays open so you can still create or import portable files. Keep anything you need for day-to-day work in another system you control.",
                color = textDim,
                fontSize = AppTextSizes.button,
            )
            Spacer(Modifier.height(24.dp))
            // Clicks pass straight to onExitApp, and the cobalt container with brand-white content
            // keeps the button in the app's primary style.
            Button(
                onClick = onExitApp,
                modifier = Modifier.fillMaxWidth(),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = cobaltPrimary,
                        contentColor = solsaZaStandardBrandWhite,
                    ),
            ) {
                Text("Exit")
            }
        }
    }
}
