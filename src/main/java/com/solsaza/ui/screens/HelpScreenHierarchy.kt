/*
 * Renders a scrolling map of the app's pages for the help area, tailored to the viewer's tier.
 * PageHierarchyView reads the build environment and tier-scoped copy, then emits one HierarchyItem
 * row per page. Each optional row appears only when FeatureManager, or the QuickBooks gate,
 * reports it enabled for the given tier. Dashboard and Settings rows are always shown, and the
 * data rows switch between two variants. A version footer at the bottom becomes a tap target for
 * the caller-supplied onOpenDiagnostics only when the build enables diagnostics surfaces.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.core.TierScopedContent
import com.solsaza.core.UserTier
import com.solsaza.logic.export.QuickBooksFeatureGate
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.UiCopy
import com.solsaza.ui.electricCyan
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.groupedSurface
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

/**
 * Callers that pass no tier get the BASIC view, and the diagnostics callback defaults to a no-op,
 * so the footer stays harmless even when diagnostics are enabled.
 */
@Composable
internal fun PageHierarchyView(
    onOpenDiagnostics: () -> Unit = {},
    viewerTier: UserTier = UserTier.BASIC
) {
    // This single flag drives both the footer wording and whether the footer is clickable, so the
    // text and the tap behaviour always agree.
    val diagnosticsEnabled = LocalEnv.current.appBuild.enableDiagnosticsSurfaces
    // Keyed on viewerTier, so the tier copy is looked up again only when the tier changes, not on
    // every recomposition.
    val mapCopy = remember(viewerTier) { TierScopedContent.forTier(viewerTier) }
    val scrollState = rememberScrollState()
    Card(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = groupedSurface),
        border = BorderStroke(1.dp, electricCyan.copy(alpha = 0.3f))
    ) {
        // Padding comes before verticalScroll, so the 16dp inset frames the scrolling viewport
        // instead of scrolling away with the content.
        Column(Modifier.padding(16.dp).verticalScroll(scrollState)) {
            Text(mapCopy.appMapHierarchyTitle, color = electricCyan, fontSize = AppTextSizes.sm, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // This is the only row marked as root, which gives it the cobalt, bold styling in
            // HierarchyItem.
            HierarchyItem("Dashboard", mapCopy.hierarchyPageDashboardSubtitle, isRoot = true)
            if (FeatureManager.isFeatureEnabled(P9Feature.TODAY_AND_JOB_PHOTOS, viewerTier)) {
                HierarchyItem("Today", "Money in/out for the calendar month, drafts, jobs today, waiting quotes; optional assisted next-step strip")
            }
            // Clients and Leads share one flag, so they appear or disappear together.
            if (FeatureManager.isFeatureEnabled(P9Feature.CLIENT_REGISTRY, viewerTier)) {
                HierarchyItem("Clients", "Client list and profiles")
                HierarchyItem("Leads", "Prospects and lead pipeline")
            }
            if (FeatureManager.isFeatureEnabled(P9Feature.QUOTE_BUILDER, viewerTier)) {
                HierarchyItem("Quotes", "Prices and printed quotes")
            }
            if (FeatureManager.isFeatureEnabled(P9Feature.DASHBOARD_PULSE, viewerTier)) {
                HierarchyItem("Calendar", "Month grid + booking (Schedule)")
            }
            if (FeatureManager.isFeatureEnabled(P9Feature.ADVANCED_ANALYTICS, viewerTier)) {
                HierarchyItem("Business status", mapCopy.hierarchyBusinessStatusSubtitle)
            }
            if (FeatureManager.isFeatureEnabled(P9Feature.DETAILED_REPORTING, viewerTier)) {
                HierarchyItem("Expenses", "Costs and mileage")
            }
            if (FeatureManager.isFeatureEnabled(P9Feature.PREMIUM_REPORTS, viewerTier)) {
                HierarchyItem("Insights", mapCopy.hierarchyInsightsSubtitle)
            }
            if (FeatureManager.isFeatureEnabled(P9Feature.ITEM_CATALOG, viewerTier)) {
                HierarchyItem("Item Catalog", mapCopy.hierarchyItemCatalogSubtitle)
            }
            // Accountant Data visibility is decided by the QuickBooks gate for this tier rather
            // than by a FeatureManager flag.
            if (QuickBooksFeatureGate.isQuickBooksUiVisible(viewerTier)) {
                HierarchyItem(
                    "Accountant Data",
                    "Desktop accounting handoff and export account names (or Settings → Secure → Data & backups → accountant export)"
                )
            }
            // Exactly one branch renders. Tiers with the vault feature get two rows (files and
            // secure storage), and all other tiers get a single combined backups row, so some data
            // row is always listed.
            if (FeatureManager.isFeatureEnabled(P9Feature.IDENTITY_VAULT, viewerTier)) {
                HierarchyItem("Data & files", "Settings → Secure: portable backup/CSV, restore, accountant ZIP, archive older data")
                HierarchyItem("Secure storage (vault)", "Settings → Secure → Data management → Secure storage")
            } else {
                HierarchyItem(
                    "Data & backups",
                    "Settings → Data & backups (Basic) or Secure → Data & files: **Backup** section + **All files, CSV & restore**"
                )
            }
            // Settings has no gate and is listed for every tier, after all the feature-dependent
            // rows.
            HierarchyItem(
                "Settings",
                "Profile, tax & pricing or finance, theme, locale & startup, scheduling, secure, cloud"
            )
            if (FeatureManager.isFeatureEnabled(P9Feature.HELP_CENTER, viewerTier)) {
                HierarchyItem(
                    "Help",
                    "This screen — search “Protecting exports” or “Philosophy of resilience” for security, exports, and DR posture"
                )
            }
            
            Spacer(Modifier.height(32.dp))
            // The footer opens diagnostics only when the build enables diagnostics surfaces
            val versionLabel = LocalEnv.current.appBuild.appVersionDisplayLabel
            // For example, when diagnostics surfaces are off, the plain line is shown and nothing
            // below makes it tappable.
            val versionFooterText = if (diagnosticsEnabled) {
                UiCopy.HelpCenter.versionDiagnosticsLine(versionLabel)
            } else {
                UiCopy.HelpCenter.versionLinePlain(versionLabel)
            }
            Text(
                text = versionFooterText,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .then(
                        if (diagnosticsEnabled) {
                            Modifier.clickable { onOpenDiagnostics() }
                        } else {
                            Modifier
                        }
                    )
                    .padding(vertical = 8.dp),
                color = textDim,
                fontSize = AppTextSizes.button
            )
        }
    }
}

/**
 * Each row stacks a label over a dimmed subtitle with a little vertical spacing. isRoot only
 * changes the label's colour and weight, not the layout.
 */
@Composable
fun HierarchyItem(label: String, subtitle: String, isRoot: Boolean = false) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(
            label, 
            color = if (isRoot) cobaltPrimary else graphiteText, 
            fontSize = AppTextSizes.button, 
            fontWeight = if (isRoot) FontWeight.Bold else FontWeight.SemiBold
        )
        Text(subtitle, color = textDim, fontSize = AppTextSizes.button)
    }
}
