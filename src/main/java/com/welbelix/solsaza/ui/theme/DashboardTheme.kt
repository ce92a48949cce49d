/*
 * Renders the home dashboard in Compose. SolsaZaDashboard reads the billing tier from the
 * application and tracks the bottom system inset, then passes both to a scaffold body that lays
 * out Work, Finance & insights and System sections of tool tiles above a footer status line. Tile
 * taps leave through onToolClick with the tile's title as the key. Upgrade callbacks given to
 * tiles record a label and feature, which opens TierLockedFeatureDialog, and its "view plans"
 * action opens PaywallDialog. The tier travels as a State<UserTier> collected from
 * billingManager.tierState, so a tier change recomposes the sections and re-decides which tiles
 * and sections appear.
 */
package com.welbelix.solsaza.ui.theme

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.solsaza.core.FeatureManager
import com.welbelix.solsaza.SolsaZaApp
import com.welbelix.solsaza.ui.PaywallDialog
import com.welbelix.solsaza.ui.TierLockedFeatureDialog
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.logic.RevenueMetrics
import com.solsaza.ui.HomeLaunchLogoHeader
import com.solsaza.ui.HubTileSizing
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetDialog
import com.solsaza.ui.TierPlanPreviewPresentation
import com.solsaza.ui.ToolCard
import com.solsaza.ui.UiCopy
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.theme.AppTextSizes
import com.welbelix.solsaza.ui.groupedSurface
import com.welbelix.solsaza.ui.safetyYellow
import com.welbelix.solsaza.ui.textDim
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

/**
 * Root dashboard composable. It owns all dialog and inset state and the scroll state, and hands
 * them down as State objects so deeper composables can read or write them. It keeps no model state
 * of its own beyond what is remembered here.
 */
@Composable
fun SolsaZaDashboard(
    metrics: RevenueMetrics,
    systemStatus: String,
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean = true,
    onItemCatalogUnavailable: () -> Unit = {},
    onOpenDiagnostics: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onReturnToDashboard: () -> Unit = {},
    onNewClick: () -> Unit = {},
) {
    // The context comes from the composition, so the tier flow and billing manager are looked up
    // again whenever the composition's context changes.
    val context = LocalContext.current
    // A safe cast: activity is null when the composition context is not an Activity instance, and
    // PaywallDialog then receives null.
    val activity = context as? Activity
    // Throws ClassCastException if the application is not a SolsaZaApp.
    val app = context.applicationContext as SolsaZaApp
    // The same billingManager instance is passed to PaywallDialog below, so purchases made there
    // feed back into tierState.
    val billingManager = app.billingManager
    // Kept as a State rather than a value. Sections receive the State and read .value themselves,
    // and tier-dependent checks re-run when the flow emits.
    val currentTier = billingManager.tierState.collectAsState()
    // Remembered here, above the Scaffold, so the scroll position survives recomposition of the
    // body. Only the stacked single-column layout attaches it.
    val scrollState = rememberScrollState()
    val configuration = LocalConfiguration.current
    // Tablets (shortest width >= 600dp) in landscape get the wide layout.
    val isTablet = configuration.smallestScreenWidthDp >= 600
    // Both conditions must hold. A phone in landscape (smallest width under 600) and a tablet in
    // portrait both get the stacked, scrolling layout.
    val isTabletLandscape =
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && isTablet
    // Remember the tapped feature label so the upgrade nudge survives recomposition.
    var upgradeTargetLabel by remember { mutableStateOf<String?>(null) }
    // Always written together with upgradeTargetLabel and cleared together with it. The dialog
    // below opens on the label alone, so this may still be null when it shows.
    var upgradeTargetP9Feature by remember { mutableStateOf<P9Feature?>(null) }
    // Set only by the locked-feature dialog's "view plans" action and cleared only by the
    // paywall's dismiss.
    var showTierDialog by remember { mutableStateOf(false) }
    // Held as a plain MutableState object rather than a delegate so it can be handed down and set
    // by the help icon in the Work section title.
    val lockedPreviewsHelp = remember { mutableStateOf(false) }
    // Re-evaluated on every composition from the current tier. It only decides whether the help
    // icon appears, and only the stacked layout shows that icon.
    val showLockedPreviewsHint = TierPlanPreviewPresentation.hasLockedDashboardPreviews(currentTier.value)
    // Both dismiss and confirm clear the flag, so the sheet closes either way.
    if (lockedPreviewsHelp.value) {
        SolsaZaHelpSheetDialog(
            onDismissRequest = { lockedPreviewsHelp.value = false },
            title = "Locked plan previews",
            body =
                "Tiles with a lock and plan label are on Pro or Premium — tap for a preview of what they include.",
            onConfirm = { lockedPreviewsHelp.value = false },
        )
    }

    // A single callback shared by every tile's upgrade path. A non-null label written here is what
    // makes the TierLockedFeatureDialog below appear.
    val onLockedFeaturePreview: (label: String, feature: P9Feature) -> Unit = { label, feature ->
        upgradeTargetLabel = label
        upgradeTargetP9Feature = feature
    }

    // Keys the insets effect below, so a new host view reinstalls the listener.
    val hostView = LocalView.current
    // Used only to turn the pixel inset into dp for the footer lift.
    val density = LocalDensity.current
    /**
     * Bottom system inset used to lift the dashboard content: the largest of
     * [WindowInsetsCompat.Type.navigationBars], [WindowInsetsCompat.Type.mandatorySystemGestures] and,
     * on API 30+, [WindowInsetsCompat.Type.tappableElement].
     */
    val navSystemBottomPx: MutableIntState = remember { mutableIntStateOf(0) }
    /** Short hide→show when the nav inset grows. */
    val footerVisible = remember { mutableStateOf(true) }
    // -1 means "no baseline yet". It has to differ from 0, because a 0 inset is a real value that
    // must not count as a baseline.
    val prevNavBottomPx = remember { mutableIntStateOf(-1) }
    // The listener is installed on the root view so it sees the window's insets. onDispose clears
    // the root's listener when the host view changes or the dashboard leaves composition.
    DisposableEffect(hostView) {
        val root = hostView.rootView
        // Runs on each insets dispatch. Its values are in pixels, and it writes only
        // navSystemBottomPx, which in turn restarts the LaunchedEffect below.
        val listener = androidx.core.view.OnApplyWindowInsetsListener { v, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val mandatory =
                insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures())
            val tappable =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Below API 30 this contributes 0, so the max falls back to the other two.
                    // Example: nav bar 0, gestures 66, tappable 0 → 66 px stored.
                    insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom
                } else {
                    0
                }
            // Nested max of three values. Example: nav 126, gestures 66, tappable 126 → 126.
            navSystemBottomPx.intValue =
                max(nav.bottom, max(mandatory.bottom, tappable))
            // Hands the insets on to the view's own handling and returns that result, so
            // installing this listener does not swallow insets for the root view.
            ViewCompat.onApplyWindowInsets(v, insets)
        }
        // Replaces any listener previously set on the root view.
        ViewCompat.setOnApplyWindowInsetsListener(root, listener)
        // Posted, so it runs after the listener is attached. The forced dispatch fills
        // navSystemBottomPx on first show instead of waiting for the next inset change.
        root.post { ViewCompat.requestApplyInsets(root) }
        // Removes the listener from the root view.
        onDispose { ViewCompat.setOnApplyWindowInsetsListener(root, null) }
    }
    // The first nonzero inset only records a baseline, so the footer does not flicker on launch. A change
    // during the 48 ms delay cancels this run, so prev still holds the older value when the next
    // run compares.
    LaunchedEffect(navSystemBottomPx.intValue) {
        // Read before any write, so the comparison uses the last value that a completed run
        // stored.
        val prev = prevNavBottomPx.intValue
        // No baseline yet. A 0 inset leaves prev at -1, so the next nonzero value is still treated
        // as the baseline. Example: 0 → stays -1; then 126 → baseline 126, no hide.
        if (prev < 0) {
            if (navSystemBottomPx.intValue > 0) {
                prevNavBottomPx.intValue = navSystemBottomPx.intValue
            }
            footerVisible.value = true
            return@LaunchedEffect
        }
        // Only growth triggers the hide. Example: prev 126, new 147 → hidden, 48 ms pause, shown
        // again, then 147 stored. A shrink or an equal value just shows the footer and records the
        // new value.
        if (navSystemBottomPx.intValue > prev) {
            footerVisible.value = false
            delay(48)
            footerVisible.value = true
        } else {
            footerVisible.value = true
        }
        // Reached only when the run was not cancelled during the delay, which is what keeps prev
        // at the older value for the next comparison.
        prevNavBottomPx.intValue = navSystemBottomPx.intValue
    }
    // Pixel to dp through the current density. Example: 126 px at density 3.0 → 42 dp, later added
    // under the footer text.
    val navLiftDp = with(density) { navSystemBottomPx.intValue.toDp() }
    // Only the sides and bottom of safeDrawing are applied. The top is left to the logo header's
    // own status-bar padding in SolsaZaDashboardContent.
    val dashboardScaffoldInsets =
        WindowInsets.safeDrawing
            .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
    // The scaffold paints no color of its own; the visible background comes from
    // ProfessionalBackground inside the body.
    Scaffold(
        containerColor = Color.Transparent,
        contentWindowInsets = dashboardScaffoldInsets,
        // "New": a client, or the pending first quote when one waits.
        floatingActionButton = { FloatingActionButton(onClick = onNewClick) { Text("New") } },
    ) { padding ->
        solsaZaDashboardPadded(padding, isTabletLandscape, onToolClick, itemCatalogAvailable, onItemCatalogUnavailable, onLockedFeaturePreview, currentTier, systemStatus, navLiftDp, onOpenDiagnostics, footerVisible, scrollState, showLockedPreviewsHint, lockedPreviewsHelp)
    }

    // Locked feature nudge — shown when the user taps a grayed-out tile.
    if (upgradeTargetLabel != null) {
        // The delegated state cannot be smart-cast, so the non-null assertion follows the null
        // check directly above it.
        val targetLabel = upgradeTargetLabel!!
        val targetFeature = upgradeTargetP9Feature
        // "View plans" clears both targets and raises showTierDialog, so the two dialogs are never
        // requested at the same time. Dismiss only clears the targets.
        TierLockedFeatureDialog(
            featureLabel = targetLabel,
            feature = targetFeature,
            onViewPlans = {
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
        // The tier is read when the paywall composes, so a purchase that updates tierState
        // recomposes the dialog with the new tier.
        val tier = currentTier.value
        PaywallDialog(
            currentTier = tier,
            billingManager = billingManager,
            activity = activity,
            onDismiss = { showTierDialog = false },
        )
    }
}

/**
 * Fraction of the available width for a metric card. It is a function returning the fixed value
 * 0.42 rather than a constant.
 */
fun METRIC_CARD_WIDTH_RATIO(): Float {
    return 0.42f
}

/**
 * Tool ids not listed here need no plan and fall back to BASIC.
 */
val ToolItem.requiredTier: UserTier
    get() =
        when (toolId) {
            "labels", "asset_intake", "recon_work_orders" -> UserTier.PROFESSIONAL
            "mobile_intake", "forms", "inventory" -> UserTier.PROFESSIONAL
            "recon_boards" -> UserTier.PREMIUM
            else -> UserTier.BASIC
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
     * The only entry here that is not fully opaque: copy(alpha = 0.65f) fades it.
     */
    val Muted = Color(0xFF8BE3FF).copy(alpha = 0.65f)
}

/**
 * Fixed help-grid sizes: 218 dp columns, NivoSpacing.Sm between columns and 10 dp between rows.
 */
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

// Scaffold body of the dashboard: draws the background and places the content inside the padding.
@Composable
private fun solsaZaDashboardPadded(
    padding: PaddingValues,
    isTabletLandscape: Boolean,
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    currentTierDelegate: State<UserTier>,
    systemStatus: String,
    navLiftDp: Dp,
    onOpenDiagnostics: () -> Unit,
    footerVisibleDelegate: MutableState<Boolean>,
    scrollState: ScrollState,
    showLockedPreviewsHint: Boolean,
    lockedPreviewsHelpDelegate: MutableState<Boolean>
) {
    /**
     * Forwards every argument unchanged. The MutableState objects keep their identity, so writes
     * made deep in the content reach the state remembered in SolsaZaDashboard.
     */
    ProfessionalBackground {
        SolsaZaDashboardContent(
            innerPadding = padding,
            wideScreen = isTabletLandscape,
            onToolClick = onToolClick,
            itemCatalogEntryAvailable = itemCatalogAvailable,
            onItemCatalogUnavailable = onItemCatalogUnavailable,
            onLockedFeaturePreview = onLockedFeaturePreview,
            currentTier = currentTierDelegate,
            systemStatus = systemStatus,
            bottomNavLiftDp = navLiftDp,
            onOpenDiagnostics = onOpenDiagnostics,
            footerVisible = footerVisibleDelegate,
            dashboardScrollState = scrollState,
            hasManagerLockedPreviewCards = showLockedPreviewsHint,
            lockedPreviewsHelpExpanded = lockedPreviewsHelpDelegate
        )
    }
}

private fun currentTierValue(currentTierDelegate: State<UserTier>): UserTier = currentTierDelegate.value

private fun upgradeTargetLabelValue(upgradeTargetLabelDelegate: MutableState<String?>): String? = upgradeTargetLabelDelegate.value

private fun setUpgradeTargetLabel(upgradeTargetLabelDelegate: MutableState<String?>, value: String?) {
    upgradeTargetLabelDelegate.value = value
}

private fun upgradeTargetP9FeatureValue(upgradeTargetP9FeatureDelegate: MutableState<P9Feature?>): P9Feature? = upgradeTargetP9FeatureDelegate.value

private fun setUpgradeTargetP9Feature(upgradeTargetP9FeatureDelegate: MutableState<P9Feature?>, value: P9Feature?) {
    upgradeTargetP9FeatureDelegate.value = value
}

private fun showTierDialogValue(showTierDialogDelegate: MutableState<Boolean>): Boolean = showTierDialogDelegate.value

private fun setShowTierDialog(showTierDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showTierDialogDelegate.value = value
}

private fun lockedPreviewsHelpValue(lockedPreviewsHelpDelegate: MutableState<Boolean>): Boolean = lockedPreviewsHelpDelegate.value

private fun setLockedPreviewsHelp(lockedPreviewsHelpDelegate: MutableState<Boolean>, value: Boolean) {
    lockedPreviewsHelpDelegate.value = value
}

private fun navSystemBottomPxValue(navSystemBottomPxDelegate: MutableIntState): Int = navSystemBottomPxDelegate.intValue

private fun setNavSystemBottomPx(navSystemBottomPxDelegate: MutableIntState, value: Int) {
    navSystemBottomPxDelegate.intValue = value
}

private fun footerVisibleValue(footerVisibleDelegate: MutableState<Boolean>): Boolean = footerVisibleDelegate.value

private fun setFooterVisible(footerVisibleDelegate: MutableState<Boolean>, value: Boolean) {
    footerVisibleDelegate.value = value
}

/**
 * Dashboard body: on tablets in landscape the sections sit side by side in columns,
 * otherwise they are stacked in one scrolling column. The footer status line follows the sections.
 */
@Composable
private fun SolsaZaDashboardContent(
    innerPadding: PaddingValues,
    wideScreen: Boolean,
    onToolClick: (String) -> Unit,
    itemCatalogEntryAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    currentTier: State<UserTier>,
    systemStatus: String,
    bottomNavLiftDp: Dp,
    onOpenDiagnostics: () -> Unit,
    footerVisible: MutableState<Boolean>,
    dashboardScrollState: ScrollState,
    hasManagerLockedPreviewCards: Boolean,
    lockedPreviewsHelpExpanded: MutableState<Boolean>,
) {
    // Needed to resolve start and end from PaddingValues, which swap in right-to-left layouts.
    val layoutDir = LocalLayoutDirection.current
    // The top inset is left out on purpose; the logo header places itself through headerTopPad
    // instead.
    val innerPad = Modifier.padding(
        start = innerPadding.calculateStartPadding(layoutDir),
        end = innerPadding.calculateEndPadding(layoutDir),
        bottom = innerPadding.calculateBottomPadding(),
    )
    // The logo header sits just below the status bar, but never closer than 4dp to the top.
    val statusBarTopDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Worked numbers: status bar 24 dp → 16 dp; 10 dp → 2 → raised to 4 dp; no status bar (0 dp) →
    // 4 dp.
    val headerTopPad = (statusBarTopDp.value - 8f).coerceAtLeast(4f).dp
    val logoHeaderBoxModifier = Modifier
        .padding(top = headerTopPad, bottom = 6.dp)
    // Wide layout: header, then a non-scrolling row of section columns filling the height that is
    // left, then a footer pinned below.
    if (wideScreen) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            HomeLaunchLogoHeader(logoHeaderBoxModifier) {}
            // weight(1f, fill = true) gives the row all height not used by the header and footer,
            // so the footer stays at the bottom edge.
            Row(
                innerPad
                    .weight(1f, true)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each section column has weight 1. With Finance visible they split the width into
                // thirds; without it, Work and System split it in halves.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    DashboardSection(
                        "Work",
                        compact = true,
                    ) {
                        workRowsCompactSection(
                            onToolClick, itemCatalogEntryAvailable,
                            onItemCatalogUnavailable,
                            onLockedFeaturePreview,
                            currentTier,
                        )
                    }
                }
                // The same tier test as the stacked layout, so both layouts show or hide the
                // Finance section together.
                if (dashboardFinanceSectionVisible(currentTier.value)) {
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        DashboardSection("Finance & insights", compact = true) {
                            financeRowsCompactSection(
                                onToolClick,
                                onLockedFeaturePreview,
                                currentTier,
                            )
                        }
                    }
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    DashboardSection("System", compact = true) {
                        systemRowsCompactSection(
                            onToolClick, onLockedFeaturePreview,
                            currentTier,
                        )
                    }
                }
            }
            // Outside the weighted row, so the footer does not scroll and always takes its own
            // height at the bottom.
            Column(innerPad.fillMaxWidth()) {
                DashboardFooterStatusLine(
                    systemStatus,
                    compact = true,
                    navLiftDp = bottomNavLiftDp,
                    footerVisible = footerVisible.value,
                    onOpenDiagnostics = onOpenDiagnostics,
                )
                Spacer(Modifier.height(4.dp))
            }
        }
    } else {
        // Stacked layout: the header stays fixed and everything under it, footer included, scrolls
        // in one column.
        Column(Modifier.fillMaxSize()) {
            HomeLaunchLogoHeader(logoHeaderBoxModifier) {}
            // weight(1f) gives the scrolling column a bounded height, which verticalScroll needs
            // in order to scroll inside the parent Column.
            Column(
                innerPad
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(dashboardScrollState),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only this stacked Work section can carry the locked-previews help icon. The wide
                // layout never shows it.
                DashboardSection(
                    "Work",
                    verticalDpScale = 1f,
                    titleTrailingContent = if (hasManagerLockedPreviewCards) {
                        {
                            SolsaZaHelpIconButton(
                                contentDescription = "Help: locked plan previews on dashboard",
                                onClick = { lockedPreviewsHelpExpanded.value = true },
                                size = 18.dp,
                            )
                        }
                    } else {
                        null
                    },
                ) {
                    workRowsSection(
                        onToolClick, itemCatalogEntryAvailable,
                        onItemCatalogUnavailable,
                        onLockedFeaturePreview,
                        verticalScale = 1f,
                        currentTier = currentTier,
                    )
                }
                // Hidden entirely when none of its three tiles would show, so an empty Finance
                // frame is never drawn.
                if (dashboardFinanceSectionVisible(currentTier.value)) {
                    DashboardSection("Finance & insights", verticalDpScale = 1f) {
                        financeRowsSection(
                            onToolClick,
                            onLockedFeaturePreview,
                            verticalScale = 1f,
                            currentTier = currentTier,
                        )
                    }
                }
                DashboardSection("System", verticalDpScale = 1f) {
                    systemRowsSection(onToolClick, onLockedFeaturePreview, verticalScale = 1f, currentTier)
                }
                // Gap between the last section and the footer text in the scrolling column.
                Spacer(Modifier.height(20.dp))
                DashboardFooterStatusLine(
                    systemStatus,
                    compact = false,
                    navLiftDp = bottomNavLiftDp,
                    footerVisible = footerVisible.value,
                    onOpenDiagnostics = onOpenDiagnostics,
                )
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

// Section contents for the compact layout: rows use their default height scale.
@Composable
private fun ColumnScope.workRowsCompactSection(
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    currentTier: State<UserTier>
) = DashboardWorkRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    itemCatalogAvailable = itemCatalogAvailable,
    onItemCatalogUnavailable = onItemCatalogUnavailable,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = true
)

/**
 * Unwraps the tier State at call time, so this composable reads the tier and recomposes when it
 * changes.
 */
@Composable
private fun ColumnScope.financeRowsCompactSection(
    onToolClick: (String) -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    currentTier: State<UserTier>
) = DashboardFinanceRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = true
)

/**
 * Compact System row. Settings is always drawn; Help and Accountant Data depend on the tier.
 */
@Composable
private fun ColumnScope.systemRowsCompactSection(
    onToolClick: (String) -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    currentTier: State<UserTier>
) = DashboardSystemRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = true
)

// Section contents for the full layout: rows are scaled by the vertical scale.
@Composable
private fun ColumnScope.workRowsSection(
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    verticalScale: Float,
    currentTier: State<UserTier>
) = DashboardWorkRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    itemCatalogAvailable = itemCatalogAvailable,
    onItemCatalogUnavailable = onItemCatalogUnavailable,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = false,
    heightScale = verticalScale
)

/**
 * Full-size Finance row; verticalScale is passed on as heightScale to every tile.
 */
@Composable
private fun ColumnScope.financeRowsSection(
    onToolClick: (String) -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    verticalScale: Float,
    currentTier: State<UserTier>
) = DashboardFinanceRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = false,
    heightScale = verticalScale
)

/**
 * Full-size System row. The tier State is read here and passed down as a plain value.
 */
@Composable
private fun ColumnScope.systemRowsSection(
    onToolClick: (String) -> Unit,
    onLockedFeaturePreview: (String, P9Feature) -> Unit,
    verticalScale: Float,
    currentTier: State<UserTier>
) = DashboardSystemRows(
    currentTier = currentTier.value,
    onToolClick = onToolClick,
    onUpgradeFeature = onLockedFeaturePreview,
    compact = false,
    heightScale = verticalScale
)

/**
 * Draws two full-width tile rows one after the other. The first holds Today, Clients, Quotes and
 * Calendar; the second holds Leads, Beta feedback and Item Catalog. Only the second row receives
 * the catalog flag and the upgrade callbacks.
 */
@Composable
private fun DashboardWorkRows(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    itemCatalogAvailable: Boolean,
    onItemCatalogUnavailable: () -> Unit,
    onUpgradeFeature: (String, P9Feature) -> Unit,
    compact: Boolean,
    heightScale: Float = 1f
) {
    // Each row has its own BoxWithConstraints, so maxWidth inside it is the section's content
    // width.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        DashboardWorkRowsContent(
            currentTier = currentTier,
            onToolClick = onToolClick,
            compact = compact,
            heightScale = heightScale
        )
    }
    // Second row; its tile side is computed from the same width with the same four slots, so tiles
    // in both rows match in size.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        dashboardWorkRowsContent(
            currentTier = currentTier,
            onToolClick = onToolClick,
            compact = compact,
            heightScale = heightScale,
            itemCatalogAvailable = itemCatalogAvailable,
            onUpgradeFeature = onUpgradeFeature,
            onItemCatalogUnavailable = onItemCatalogUnavailable
        )
    }
}

/** Up to four tool tiles (Today, Clients, Quotes, Calendar), each shown only if enabled for the tier; empty slots keep the shown tiles left-aligned at equal width. */
@Composable
private fun BoxWithConstraintsScope.DashboardWorkRowsContent(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    compact: Boolean,
    heightScale: Float
) {
    // The slot count is fixed at four whatever the number of visible tiles, so tile width does not
    // change with the tier.
    val tileSlots = 4
    // Passes the measured width, the slot count and a zero gap.
    val tileSide = HubTileSizing.cappedTileSide(maxWidth, tileSlots, 0.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Counts the tiles actually drawn; the filler loop at the end uses it.
        var shown = 0
        // Tiles in this row are gated by isFeatureEnabled and are simply not drawn when off, with
        // no locked preview and no upgrade callback.
        if (FeatureManager.isFeatureEnabled(P9Feature.TODAY_AND_JOB_PHOTOS, currentTier)) {
            shown++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    "Today",
                    Icons.Default.Dashboard,
                    null,
                    P9Feature.TODAY_AND_JOB_PHOTOS,
                    currentTier,
                    false,
                    { onToolClick("Today") },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = tileSide
                )
            }
        }
        if (FeatureManager.isFeatureEnabled(P9Feature.CLIENT_REGISTRY, currentTier)) {
            shown++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    "Clients",
                    Icons.Default.Person,
                    null,
                    P9Feature.CLIENT_REGISTRY,
                    currentTier,
                    false,
                    { onToolClick("Clients") },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = tileSide
                )
            }
        }
        if (FeatureManager.isFeatureEnabled(P9Feature.QUOTE_BUILDER, currentTier)) {
            shown++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    "Quotes",
                    Icons.Default.Receipt,
                    null,
                    P9Feature.QUOTE_BUILDER,
                    currentTier,
                    false,
                    { onToolClick("Quotes") },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = tileSide
                )
            }
        }
        // The Calendar tile is gated by P9Feature.DASHBOARD_PULSE and reports "Calendar" as its
        // key.
        if (FeatureManager.isFeatureEnabled(P9Feature.DASHBOARD_PULSE, currentTier)) {
            shown++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    "Calendar",
                    Icons.Default.DateRange,
                    null,
                    P9Feature.DASHBOARD_PULSE,
                    currentTier,
                    false,
                    { onToolClick("Calendar") },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = tileSide
                )
            }
        }
        // Fillers take the unused slots. Example: two tiles enabled → two empty boxes, each of the
        // four cells a quarter of the width, with the tiles on the left.
        repeat((tileSlots - shown).coerceAtLeast(0)) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {}
        }
    }
}

// The finance section shows when any of its tiles is visible for the tier.
private fun dashboardFinanceSectionVisible(currentTier: UserTier): Boolean =
  TierPlanPreviewPresentation.showDashboardTile(P9Feature.DETAILED_REPORTING, currentTier) ||
    TierPlanPreviewPresentation.showDashboardTile(P9Feature.ADVANCED_ANALYTICS, currentTier) ||
    TierPlanPreviewPresentation.showDashboardTile(P9Feature.PREMIUM_REPORTS, currentTier)

/**
 * Finance rows have a single row, unlike the two rows of the Work section.
 */
@Composable
private fun DashboardFinanceRows(
  currentTier: UserTier,
  onToolClick: (String) -> Unit,
  onUpgradeFeature: (String, P9Feature) -> Unit,
  compact: Boolean,
  heightScale: Float = 1f,
) {
  // Row layout depends on the available width.
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Runs inside BoxWithConstraints so the content can size its tiles from maxWidth.
    dashboardFinanceRowsContent(currentTier, onToolClick, onUpgradeFeature, compact, heightScale)
  }
}

/**
 * Resolves the two tier checks once, outside the layout scope, and passes them in as flags.
 */
@Composable
private fun DashboardSystemRows(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    onUpgradeFeature: (String, P9Feature) -> Unit,
    compact: Boolean,
    heightScale: Float = 1f,
) {
    // Help uses isFeatureEnabled, so it is either usable or absent.
    val helpOn = FeatureManager.isFeatureEnabled(P9Feature.HELP_CENTER, currentTier)
    // Accountant Data uses showDashboardTile, the same check as the Finance and catalog tiles, and
    // it gets an upgrade callback.
    val accountantDataOn = TierPlanPreviewPresentation.showDashboardTile(P9Feature.TAX_CALCULATION, currentTier)
    // The constraints give the content its width for sizing the tiles.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        DashboardSystemRowsContent(
            currentTier = currentTier,
            onToolClick = onToolClick,
            compact = compact,
            heightScale = heightScale,
            helpOn = helpOn,
            accountantDataOn = accountantDataOn,
            onUpgradeFeature = onUpgradeFeature,
        )
    }
}

/**
 * Internal rather than private, so other code in the module can lay out this row inside its own
 * BoxWithConstraints.
 */
@Composable
internal fun BoxWithConstraintsScope.DashboardSystemRowsContent(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    compact: Boolean,
    heightScale: Float,
    helpOn: Boolean,
    accountantDataOn: Boolean,
    onUpgradeFeature: (String, P9Feature) -> Unit
) {
    // Tile side sized for four columns across the available width.
    val hubSide = HubTileSizing.cappedTileSide(maxWidth, 4, 0.dp)
    // Four fixed cells: Settings, Help, Accountant Data and an empty filler.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Settings passes no required feature and no upgrade callback; it is drawn for every tier.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            ToolCard(
                title = "Settings",
                icon = Icons.Filled.Settings,
                currentTier = currentTier,
                onClick = { onToolClick("Settings") },
                compact = compact,
                heightScale = heightScale,
                titleSizeDelta = -2f,
                tileSide = hubSide,
            )
        }
        // The cell exists even when Help is off, so Accountant Data stays in the third column
        // instead of sliding left.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            if (helpOn) {
                ToolCard(
                    title = "Help",
                    icon = Icons.AutoMirrored.Filled.Help,
                    requiredFeature = P9Feature.HELP_CENTER,
                    currentTier = currentTier,
                    onClick = { onToolClick("Help") },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = hubSide,
                )
            }
        }
        // The cell is always placed; only its tile depends on accountantDataOn.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
            if (accountantDataOn) {
                ToolCard(
                    title = "Accountant Data",
                    icon = Icons.Filled.AccountBalance,
                    requiredFeature = P9Feature.TAX_CALCULATION,
                    currentTier = currentTier,
                    onClick = { onToolClick("Accountant Data") },
                    onUpgrade = { onUpgradeFeature("Accountant Data", P9Feature.TAX_CALCULATION) },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = hubSide,
                )
            }
        }
        // Empty slot keeps the row at four equal columns.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        }
    }
}

// Dashboard footer status line: shows the system status and app version inside a
// fade-in and fade-out visibility wrapper; tapping it opens diagnostics when the
// build enables diagnostics surfaces.
@Composable
private fun DashboardFooterStatusLine(
    systemStatus: String,
    compact: Boolean,
    navLiftDp: Dp,
    footerVisible: Boolean,
    onOpenDiagnostics: () -> Unit,
) {
    // Compact uses the smaller sm size; the full layout uses button size.
    val textSize = if (compact) AppTextSizes.sm else AppTextSizes.button
    val topPad = if (compact) 4.dp else 12.dp
    // Bottom padding sits above the navigation lift.
    val extraBottom = navLiftDp + (if (compact) 8.dp else 10.dp)
    // Fade-in 140 ms, fade-out 100 ms. The 48 ms hide set by the inset effect is shorter than the
    // fade-out.
    AnimatedVisibility(
        visible = footerVisible,
        enter = fadeIn(animationSpec = tween(140)),
        exit = fadeOut(animationSpec = tween(100))
    ) {
        // Read inside the animated content. When it is false no click modifier is added and the
        // text does not react to taps.
        val allowDiagnostics = LocalEnv.current.appBuild.enableDiagnosticsSurfaces
        Text(
            UiCopy.Dashboard.footerLine(systemStatus, LocalEnv.current.appBuild.appVersionDisplayLabel),
            modifier = Modifier.padding(top = topPad, bottom = extraBottom).then(
                if (allowDiagnostics) {
                    Modifier.clickable { onOpenDiagnostics() }
                } else {
                    Modifier
                }
            ),
            color = textDim.copy(alpha = 0.6f),
            fontSize = textSize,
            fontWeight = FontWeight.Medium
        )
    }
}

// DashboardSection draws a titled, bordered block with a padded column of content inside it.
// The sizes scale with the compact flag and the vertical scale factor.
@Composable
fun DashboardSection(
    title: String,
    compact: Boolean = false,
    verticalDpScale: Float = 1f,
    tightTopSpacing: Boolean = false,
    /** Renders to the right of [title] on the same title row. */
    titleTrailingContent: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same color is used for the title's Surface below, which is what lets the title hide the
    // border behind it.
    val sectionBg = groupedSurface
    // All spacing below scales with verticalDpScale. Example at scale 1: full layout → outer 8,
    // title top 10, content top 16, bottom 12, item gap 4 dp; compact → 2, 5, 8, 6, 2 dp.
    val sectionOuterPadding = (if (compact) 2.dp else 8.dp) * verticalDpScale
    // tightTopSpacing removes the outer top gap and caps the title offset at 4 dp and the content
    // top at 8 dp. Example: full layout, scale 1 → 0, 4 and 8 dp.
    val outerTop = if (tightTopSpacing) 0.dp else sectionOuterPadding
    val titleTopPad = (if (compact) 5.dp else 10.dp) * verticalDpScale
    val titleTopEffective =
        if (tightTopSpacing) titleTopPad.coerceAtMost(4.dp) else titleTopPad
    var contentPadTop = (if (compact) 8.dp else 16.dp) * verticalDpScale
    if (tightTopSpacing) contentPadTop = contentPadTop.coerceAtMost(8.dp)
    val contentPadBottom = (if (compact) 6.dp else 12.dp) * verticalDpScale
    val itemSpacing = (if (compact) 2.dp else 4.dp) * verticalDpScale
    val density = LocalDensity.current
    // One dp plus one physical pixel. Example: density 2.0 → 1.5 dp, which is 3 px.
    val sectionOutlineWidth = 1.dp + (1f / density.density).dp

    // Outer box holding the bordered frame and, drawn over it, the title row.
    Box(
        modifier = Modifier
            .fillMaxWidth(0.99f)
            .padding(top = outerTop, bottom = sectionOuterPadding),
    ) {
        // The frame starts titleTopEffective below the outer top, so the title row pinned at
        // TopStart straddles the frame's top edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = titleTopEffective)
                .background(sectionBg, RoundedCornerShape(8.dp))
                .border(
                    BorderStroke(sectionOutlineWidth, safetyYellow.copy(alpha = 0.40f)),
                    RoundedCornerShape(8.dp),
                ),
        ) {
            // Content inset 8 dp on each side, with top and bottom padding from the scaled values
            // above.
            Column(
                modifier = Modifier.padding(
                    start = 8.dp,
                    top = contentPadTop,
                    end = 8.dp,
                    bottom = contentPadBottom,
                ),
                verticalArrangement = Arrangement.spacedBy(itemSpacing),
            ) {
                // Children are spaced by itemSpacing through spacedBy.
                content()
            }
        }
        // Drawn after the frame, so it sits on top of the border; it is inset from the start so it
        // does not cover the rounded corner.
        Row(
            modifier = Modifier
                .padding(start = if (compact) 10.dp else 16.dp)
                .align(Alignment.TopStart),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The background-colored Surface covers the border line behind the title text.
            Surface(color = sectionBg) {
                Text(
                    text = " $title ",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = safetyYellow,
                    fontSize = if (compact) AppTextSizes.sm else AppTextSizes.button,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Optional trailing slot on the same row, used for the locked-previews help icon.
            titleTrailingContent?.invoke()
        }
    }
}

// Lays out the dashboard's row of tool cards inside a
// BoxWithConstraints, choosing which cards to show for the current tier.
@Composable
public fun BoxWithConstraintsScope.dashboardWorkRowsContent(
  currentTier: UserTier,
  onToolClick: (String) -> Unit,
  compact: Boolean,
  heightScale: Float,
  itemCatalogAvailable: Boolean,
  onUpgradeFeature: (String, P9Feature) -> Unit,
  onItemCatalogUnavailable: () -> Unit,
) {
  // Four slots with no gap, the same sizing used by the other dashboard rows.
  val hubSide: Dp = HubTileSizing.cappedTileSide(maxWidth, 4, 0.dp)
  // Counted outside the Row's lambda and raised once per tile drawn.
  var shownTools: Int = 0
  Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
  ) {
    // Leads is gated by CLIENT_REGISTRY, the same feature as the Clients tile in the first row, so
    // the two appear and disappear together.
    if (FeatureManager.isFeatureEnabled(P9Feature.CLIENT_REGISTRY, currentTier)) {
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
        ToolCard(
          title = "Leads",
          icon = Icons.Default.Star,
          requiredFeature = P9Feature.CLIENT_REGISTRY,
          currentTier = currentTier,
          onClick = { onToolClick("Leads") },
          compact = compact,
          heightScale = heightScale,
          titleSizeDelta = -2f,
          tileSide = hubSide,
        )
      }
      shownTools = shownTools + 1
    }
    // Shown only in builds flagged premiumTestBuild, whatever the tier. requiredFeature is null.
    if (LocalEnv.current.appBuild.premiumTestBuild) {
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
        ToolCard(
          title = "Beta feedback",
          icon = Icons.Default.Feedback,
          requiredFeature = null,
          currentTier = currentTier,
          onClick = { onToolClick("Beta feedback") },
          compact = compact,
          heightScale = heightScale,
          titleSizeDelta = -2f,
          tileSide = hubSide,
        )
      }
      shownTools = shownTools + 1
    }
    // Uses showDashboardTile rather than isFeatureEnabled, and passes an upgrade callback for the
    // tier lock.
    if (TierPlanPreviewPresentation.showDashboardTile(P9Feature.ITEM_CATALOG, currentTier)) {
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
        ToolCard(
          title = "Item Catalog",
          icon = Icons.Default.Inventory,
          requiredFeature = P9Feature.ITEM_CATALOG,
          currentTier = currentTier,
          isLocked = !itemCatalogAvailable,
          onClick = { onToolClick("Item Catalog") },
          onUpgrade = { onUpgradeFeature("Item Catalog", P9Feature.ITEM_CATALOG) },
          onTrialExpiredLock = onItemCatalogUnavailable,
          compact = compact,
          heightScale = heightScale,
          titleSizeDelta = -2f,
          tileSide = hubSide,
        )
      }
      shownTools = shownTools + 1
    }
    // Empty slots keep the row at four equal columns.
    val padCount: Int = (4 - shownTools).coerceAtLeast(0)
    // Example: Leads and Item Catalog shown → two empty cells. With no tiles shown, four empty
    // cells are drawn.
    repeat(padCount) {
      Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
      }
    }
  }
}

// Content of the finance tool row on the dashboard: the Expenses, Business status and Insights
// cards, each shown only when the current tier allows it, with filler boxes for the remaining slots.
@Composable
private fun BoxWithConstraintsScope.dashboardFinanceRowsContent(
    currentTier: UserTier,
    onToolClick: (String) -> Unit,
    onUpgradeFeature: (String, P9Feature) -> Unit,
    compact: Boolean,
    heightScale: Float,
) {
    // Same four-slot sizing as the Work and System rows, so tiles line up across sections.
    val hubSide = HubTileSizing.cappedTileSide(maxWidth, 4, 0.dp)
    // No horizontal arrangement is passed, so tiles sit from the start edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Counts drawn tiles for the filler loop below.
        var cnt = 0
        // The three checks here match dashboardFinanceSectionVisible, so when the section is shown
        // at least one tile is drawn.
        if (TierPlanPreviewPresentation.showDashboardTile(P9Feature.DETAILED_REPORTING, currentTier)) {
            cnt++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    title = "Expenses",
                    icon = Icons.Default.Payment,
                    requiredFeature = P9Feature.DETAILED_REPORTING,
                    currentTier = currentTier,
                    onClick = { onToolClick("Expenses") },
                    onUpgrade = { onUpgradeFeature("Expenses", P9Feature.DETAILED_REPORTING) },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = hubSide,
                )
            }
        }
        if (TierPlanPreviewPresentation.showDashboardTile(P9Feature.ADVANCED_ANALYTICS, currentTier)) {
            cnt++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    title = "Business status",
                    icon = Icons.Default.Assessment,
                    requiredFeature = P9Feature.ADVANCED_ANALYTICS,
                    currentTier = currentTier,
                    onClick = { onToolClick("Business status") },
                    onUpgrade = { onUpgradeFeature("Business status", P9Feature.ADVANCED_ANALYTICS) },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = hubSide,
                )
            }
        }
        if (TierPlanPreviewPresentation.showDashboardTile(P9Feature.PREMIUM_REPORTS, currentTier)) {
            cnt++
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                ToolCard(
                    title = "Insights",
                    icon = Icons.Default.Lightbulb,
                    requiredFeature = P9Feature.PREMIUM_REPORTS,
                    currentTier = currentTier,
                    onClick = { onToolClick("Insights") },
                    onUpgrade = { onUpgradeFeature("Insights", P9Feature.PREMIUM_REPORTS) },
                    compact = compact,
                    heightScale = heightScale,
                    titleSizeDelta = -2f,
                    tileSide = hubSide,
                )
            }
        }
        // Example: only Expenses shown → three fillers, and the tile keeps a quarter-width cell.
        repeat((4 - cnt).coerceAtLeast(0)) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {}
        }
    }
}
