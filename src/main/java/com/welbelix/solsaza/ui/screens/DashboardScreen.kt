/*
 * Builds the dashboard page: a scaffold whose top bar has no back button, a themed background, and
 * a column with the graphic logo, a fixed status line and a privacy line. The privacy flag is read
 * from the registry once at the top of each composition and only decides whether that last line
 * appears.
 */
package com.welbelix.solsaza.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welbelix.solsaza.ui.theme.DashboardSolsaZaGraphicLogo
import com.solsaza.logic.ProtoAnalyticsEngine
import com.solsaza.logic.ProtoTaxEngine
import com.solsaza.logic.UtilityRegistry
import com.solsaza.ui.LogoHeader
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar

/**
 * Main dashboard screen for the application.
 */
@Composable
fun SolsaZaDashboard(
    util: UtilityRegistry,
    tax: ProtoTaxEngine,
    analytics: ProtoAnalyticsEngine
) {
    // Privacy mode only affects what is displayed.
    val isPrivacyEnabled = util.isPrivacyModeEnabled

    // The back button is hidden, so the empty onBack lambda has no effect.
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Dashboard",
                onBack = {},
                showBackButton = false
            )
        }
    ) { padding ->
        ProfessionalBackground {
            // The scaffold's padding comes first so content clears the top bar, then the extra
            // 16dp insets it from both side edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Anchor the dashboard identity with the graphic wordmark.
                LogoHeader(
                    logoContent = {
                        DashboardSolsaZaGraphicLogo(
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                )

                // Adds a fixed 16dp gap between the logo and the status text.
                Spacer(modifier = Modifier.height(16.dp))

                Text(text = "App status: Active")

                // When the flag is false, nothing is drawn here, not even an "Off" line.
                if (isPrivacyEnabled) {
                    Text(text = "Privacy mode: On")
                }
            }
        }
    }
}
