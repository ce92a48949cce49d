/*
 * Renders a centred, full-screen notice that basic access has ended, inside the shared
 * professional background. It reads a PlatformEnvironment from the composition and uses it twice:
 * to decide whether to show an extra note about installs outside Google Play, and to start the
 * premium upgrade. Leaving the app is handled entirely by the caller's callback.
 */
package com.welbelix.solsaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.graphiteText
import com.welbelix.solsaza.ui.textDim
import com.solsaza.ui.PlatformEnvironment
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.UiCopy
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun TrialExpiredScreen(onExitApp: () -> Unit) {
    // Taken from the LocalEnv composition local, so whichever environment the enclosing provider
    // supplies answers both the install check and the upgrade launch below.
    val env: PlatformEnvironment = LocalEnv.current
    ProfessionalBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Basic access ended", color = cobaltPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(16.dp))
            Text(
                UiCopy.Licensing.trialExpiredBody,
                color = graphiteText,
                fontSize = AppTextSizes.md,
            )
            // The extra spacer and note appear only when isGooglePlayInstall returns false, so
            // Play installs see the body text followed directly by the buttons.
            if (!env.isGooglePlayInstall()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "This install was not from Google Play. To subscribe with in-app billing, install N78-Ops from the Play Store.",
                    color = textDim,
                    fontSize = AppTextSizes.button,
                )
            }
            Spacer(Modifier.height(24.dp))
            // The click only hands off to env.launchPremiumUpgrade. This screen keeps no state and
            // does not dismiss itself afterwards.
            Button(
                onClick = { env.launchPremiumUpgrade() },
                colors = SolsaZaFilledPrimaryButtonColors(),
                modifier = Modifier.height(40.dp),
            ) { Text("Subscribe — \$5 / year") }
            Spacer(Modifier.height(12.dp))
            // The caller's lambda is passed straight through, so what exiting actually does is
            // decided outside this screen.
            Button(
                onClick = onExitApp,
                colors = SolsaZaFilledPrimaryButtonColors(),
            ) { Text("Exit App") }
        }
    }
}
