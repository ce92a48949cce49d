package com.welbelix.solsaza.ui.theme

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.welbelix.solsaza.SolsaZaApp
import com.welbelix.solsaza.ui.PaywallDialog
import com.welbelix.solsaza.ui.TierLockedFeatureDialog
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.logic.RevenueMetrics
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.TierPlanPreviewPresentation
import kotlinx.coroutines.delay
import kotlin.math.max

@Composable
fun SolsaZaDashboard(
    metrics: RevenueMetrics,
    systemStatus: String,
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean = true,
    onItemCatalogUnavailable: () -> Unit = {},
    onOpenDiagnostics: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onReturnToDashboard: () -> Unit = {},
) {
    val context = LocalContext.current
    // Null when the context is not an Activity; PaywallDialog receives it as nullable.
    val activity = context as? Activity
    // Throws ClassCastException if the application is not a SolsaZaApp.
    val app = context.applicationContext as SolsaZaApp
    val billingManager = app.billingManager
    val currentTier = billingManager.tierState.collectAsState()
    val scrollState = rememberScrollState()
    val configuration = LocalConfiguration.current
    // Tablets (shortest width >= 600dp) in landscape get the wide layout.
    val isTablet = configuration.smallestScreenWidthDp >= 600
    val isTabletLandscape =
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && isTablet
    // Remember the tapped feature label so the upgrade nudge survives recomposition.
    var upgradeTargetLabel by remember { mutableStateOf<String?>(null) }
    var upgradeTargetP9Feature by remember { mutableStateOf<P9Feature?>(null) }
    var showTierDialog by remember { mutableStateOf(false) }
    val lockedPreviewsHelp = remember { mutableStateOf(false) }
    // Recomputed on every composition, so it follows tier changes from tierState.
    val showLockedPreviewsHint = TierPlanPreviewPresentation.hasLockedDashboardPreviews(currentTier.value)
    if (lockedPreviewsHelp.value) {
        SolsaZaHelpSheetDialog(
            onDismissRequest = { lockedPreviewsHelp.value = false },
            title = "Locked plan previews",
            subtitle =
                "Tiles with a lock and plan label are on Pro or Premium — tap for a preview of what they include.",
            onDismiss = { lockedPreviewsHelp.value = false },
        )
    }

    val onLockedFeaturePreview: (label: String, feature: P9Feature) -> Unit = { label, feature ->
        upgradeTargetLabel = label
        upgradeTargetP9Feature = feature
    }

    val hostView = LocalView.current
    val density = LocalDensity.current
    /**
     * Bottom system inset used to lift the dashboard content: the largest of
     * [WindowInsetsCompat.Type.navigationBars], [WindowInsetsCompat.Type.mandatorySystemGestures] and,
     * on API 30+, [WindowInsetsCompat.Type.tappableElement].
     */
    val navSystemBottomPx: MutableIntState = remember { mutableIntStateOf(0) }
    /** Short hide→show when the nav inset grows. */
    val footerVisible = remember { mutableStateOf(true) }
    // -1 means no inset value has been seen yet, because real insets are never negative.
    val prevNavBottomPx = remember { mutableIntStateOf(-1) }
    // Listens on the root view so it sees the window's full insets. Handing the insets on through
    // ViewCompat.onApplyWindowInsets keeps default dispatch, so Compose inset modifiers below
    // still receive them. The listener is cleared when the host view changes or leaves
    // composition.
    DisposableEffect(hostView) {
        val root = hostView.rootView
        val listener = androidx.core.view.OnApplyWindowInsetsListener { v, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val mandatory =
                insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures())
            // tappableElement is only read on API 30 (R) and above; below that it counts as 0, so
            // it never wins the max.
            val tappable =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom
                } else {
                    0
                }
            // For example, navigation bar 0 px, gesture area 63 px and tappable 0 px gives a lift
            // of 63 px.
            navSystemBottomPx.intValue =
                max(nav.bottom, max(mandatory.bottom, tappable))
            ViewCompat.onApplyWindowInsets(v, insets)
        }
        ViewCompat.setOnApplyWindowInsetsListener(root, listener)
        // Posted so insets are re-dispatched once the listener is attached; otherwise the value
        // stays 0 until the next inset change.
        root.post { ViewCompat.requestApplyInsets(root) }
        onDispose { ViewCompat.setOnApplyWindowInsetsListener(root, null) }
    }
    // The first run only records a baseline, so the footer does not flicker on launch. A change
    // during the 48 ms delay cancels this run, so prev still holds the older value when the next
    // run compares.
    LaunchedEffect(navSystemBottomPx.intValue) {
        val prev = prevNavBottomPx.intValue
        if (prev < 0) {
            prevNavBottomPx.intValue = navSystemBottomPx.intValue
            footerVisible.value = true
            return@LaunchedEffect
        }
        if (navSystemBottomPx.intValue > prev) {
            footerVisible.value = false
            delay(48)
            footerVisible.value = true
        } else if (navSystemBottomPx.intValue == 0) {
            footerVisible.value = true
        }
        prevNavBottomPx.intValue = navSystemBottomPx.intValue
    }
    // Pixels to dp at the current density: 126 px at density 3.0 gives 42.dp.
    val navLiftDp = with(density) { navSystemBottomPx.intValue.toDp() }
    // Top is left out, so the scaffold pads only the sides and the bottom.
    val dashboardScaffoldInsets =
        WindowInsets.safeDrawing
            .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = dashboardScaffoldInsets,
    ) { padding ->
        dashboardContent(isTabletLandscape, onToolClick, itemCatalogAvailable, onItemCatalogUnavailable, onLockedFeaturePreview, currentTier, systemStatus, navLiftDp, onOpenDiagnostics, footerVisible, scrollState, showLockedPreviewsHint, lockedPreviewsHelp, padding)
    }

    // Locked feature nudge — shown when the user taps a grayed-out tile.
    if (upgradeTargetLabel != null) {
        // Non-null here because of the check above. Both values are read into locals so the dialog
        // uses one consistent pair for this composition.
        val targetLabel = upgradeTargetLabel!!
        val targetFeature = upgradeTargetP9Feature
        TierLockedFeatureDialog(
            featureLabel = targetLabel,
            p9Feature = targetFeature,
            onOpenPlans = {
                upgradeTargetLabel = null
                upgradeTargetP9Feature = null
                showTierDialog = true
            },
            onDismiss = {
                upgradeTargetLabel = null
                upgradeTargetP9Feature = null
            },
        )
    }

    if (showTierDialog) {
        val tier = currentTier.value
        PaywallDialog(
            currentTier = tier,
            billingManager = billingManager,
            activity = activity,
            onDismiss = { showTierDialog = false },
        )
    }
}

fun METRIC_CARD_WIDTH_RATIO(): Float {
    return 0.42f
}

/**
 * Tool ids not listed here need no plan and fall back to FREE.
 */
val ToolItem.requiredTier: UserTier
    get() =
        when (toolId) {
            "labels", "asset_intake", "recon_work_orders" -> UserTier.STARTER
            "mobile_intake", "forms", "inventory" -> UserTier.PRO
            "recon_boards" -> UserTier.PREMIUM
            else -> UserTier.FREE
        }

// Balanced width: four short rows inside about half the dashboard column so less empty space on both sides.
val TOOL_PILL_WIDTH_RATIO = 0.54f

/** Shared palette for [BadgePill] so dashboard tiles stay visually cohesive. */
object NivoBadgeColors {
    val Info = Color(0xFF00C8FF)
    val Purple = Color(0xFFAA66FF)
    val Teal = Color(0xFF00CFA0)
    val Gold = Color(0xFFFFD700)
    /**
     * The muted badge colour is the light cyan at 65% alpha.
     */
    val Muted = Color(0xFF8BE3FF).copy(alpha = 0.65f)
}

val DASHBOARD_HELP_GRID_COLUMN_WIDTH = 218.dp
val DASHBOARD_HELP_GRID_COLUMN_GAP = NivoSpacing.Sm
val DASHBOARD_HELP_GRID_ROW_GAP = 10.dp

// ---------------------------------------------------------------------------
// Tool‑tile grouping — "two doors" structure.
//
// Two section headings:
//   Field    — the shop floor: intake, inventory, recon
//   Business — back office: catalog, reports, diagnostics
//
// Locked tiers intentionally keep the tile visible so operators can see what
// Starter / Pro / Premium opens; the lock popup links to plan tiers.
//
// Labels/badges are user-plain ("for your shop"), not engineering jargon.
// ---------------------------------------------------------------------------

private data class ToolGroupSpec(val title: String, val filter: (ToolItem) -> Boolean)
