/*
 * Shows the settings pages as a stack of sub-menu keys held in a state list. The top key picks the
 * page title, the body composable and the top-bar actions, and goBack either pops a key or leaves
 * the page. The plan tier is collected from billing and checked through FeatureManager and the
 * QuickBooks gates, which decides which tiles, cards and titles appear. Sub-menus read and write
 * settings through ClientManager.registryManager and re-read their remembered values when revision
 * changes. The paywall, privacy policy, help sheets and factory-reset dialogs are driven by local
 * state and drawn through LocalSettingsScreenHosts.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solsaza.core.P9Feature
import com.solsaza.core.UserTier
import com.solsaza.core.displayLabel
import com.solsaza.core.FeatureManager
import com.solsaza.logic.ClientManager
import com.solsaza.logic.backup.BackupScheduleEngine
import com.solsaza.logic.backup.BackupScheduleKeys
import com.solsaza.logic.export.QuickBooksFeatureGate
import com.solsaza.ui.HubTileSizing
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.SolsaZaContentAlertDialog
import com.solsaza.ui.SolsaZaDialogNeutralButton
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.SolsaZaHelpIconButton
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.ToolCard
import com.solsaza.ui.UiCopy
import com.solsaza.ui.UiCopyTierPreview
import com.solsaza.ui.UiCopyVault
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes
import com.welbelix.solsaza.DeliveryTaxZonesSettings
import kotlinx.coroutines.launch

// Sub-menu keys. Only DATA_MANAGEMENT and ACCOUNTANT_DATA are sent in by routes; the others are
// opened from the hub tiles.
private const val BUSINESS_PROFILE = "BUSINESS_PROFILE"
private const val APPEARANCE = "APPEARANCE"
private const val QUOTES_AND_TODAY = "QUOTES_AND_TODAY"
private const val SCHEDULING = "SCHEDULING"
private const val TAX_AND_PRICING = "TAX_AND_PRICING"
private const val REGIONAL = "REGIONAL"
private const val DATA_MANAGEMENT = "DATA_MANAGEMENT"
private const val BACKUP_FOLDER = "BACKUP_FOLDER"
private const val ACCOUNTANT_DATA = "ACCOUNTANT_DATA"
/**
 * The keys are matched by string equality in the title and body whens. A key absent from both
 * falls through to the hub.
 */
private const val YOUR_PLAN = "YOUR_PLAN"

/**
 * Settings hub: a tile per section, each opening its sub-menu on the same page. [openSubMenu]
 * opens a sub-menu at once. In the backup-only layer ([premiumTestBackupOnly]) the page stays on
 * Data & backups, and leaving it exits the app.
 */
@Composable
fun SettingsScreen(
    revision: Int,
    openSubMenu: String?,
    premiumTestBackupOnly: Boolean,
    onExitApp: () -> Unit,
    onRevisionBump: () -> Unit,
    onDataTreeReset: () -> Unit,
    onGoToDashboard: () -> Unit,
    onOpenDataManager: () -> Unit,
    onOpenIdentityVault: () -> Unit,
    onOpenFeedback: () -> Unit,
    onReplayFirstRunSetup: () -> Unit,
    onFirstRunSetupCommitted: () -> Unit,
) {
    val env = LocalEnv.current
    val hosts = LocalSettingsScreenHosts.current
    // Collected as state, so a tier change recomposes the page and updates titles, tiles and gates
    // while it is open.
    val tier by env.billing.tierState.collectAsState()
    // Opened sub-menus, last on top. Backup-only always starts on Data & backups.
    val subMenus = remember(openSubMenu, premiumTestBackupOnly) {
        // The list is rebuilt whenever openSubMenu or premiumTestBackupOnly changes, which drops
        // any pages opened in between. For example, openSubMenu null with backup-only false starts
        // empty (the hub), and with backup-only true starts as [DATA_MANAGEMENT].
        mutableStateListOf<String>().apply {
            (openSubMenu ?: DATA_MANAGEMENT.takeIf { premiumTestBackupOnly })?.let { add(it) }
        }
    }
    // Null when the stack is empty, and both whens read null as the hub.
    val subMenu = subMenus.lastOrNull()
    // Only the business profile page uses this flag. goBack clears it so a later visit starts
    // read-only.
    var editMode by remember { mutableStateOf(false) }
    // Each Save tap adds one, so the profile form gets a new value on every save even when the
    // edits are the same.
    var profileSaveNonce by remember { mutableIntStateOf(0) }
    var showPaywall by remember { mutableStateOf(false) }
    var showPrivacyPolicy by remember { mutableStateOf(false) }
    // Pushes with no duplicate check. Opening the same key twice stacks it twice and takes two
    // back presses to clear.
    val open: (String) -> Unit = { subMenus.add(it) }
    // The branches are tried in order. With backup-only and stack [DATA_MANAGEMENT, BACKUP_FOLDER]
    // (size 2), back pops to Data & backups, and a second back (size 1) exits the app. With
    // openSubMenu = ACCOUNTANT_DATA and only that page open, back goes to the dashboard rather
    // than the hub.
    val goBack: () -> Unit = {
        editMode = false
        when {
            // An empty stack is the hub itself, so back leaves Settings.
            subMenus.isEmpty() -> onGoToDashboard()
            // Backup-only has no hub to return to.
            premiumTestBackupOnly && subMenus.size == 1 -> onExitApp()
            // The dashboard's Accountant Data tile returns to the dashboard.
            subMenus.size == 1 && openSubMenu == ACCOUNTANT_DATA -> onGoToDashboard()
            else -> subMenus.removeAt(subMenus.lastIndex)
        }
    }
    // The handler is enabled only while a sub-menu is open. On the hub, system back is not taken
    // over here.
    hosts.systemBackHandler(subMenu != null, goBack)
    // The dialog is drawn on every composition while the flag is true, and its dismiss callback
    // clears the flag.
    if (showPaywall) hosts.paywallDialog(tier) { showPaywall = false }
    if (showPrivacyPolicy) hosts.privacyPolicyDialog { showPrivacyPolicy = false }
    // Uses the same test as the hub tile label in SettingsHub, so the tile and the page title name
    // the section alike.
    val taxTitle =
        if (FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION, tier)) UiCopy.Settings.finance else UiCopy.Settings.taxAndPricing
    val title = when (subMenu) {
        BUSINESS_PROFILE -> UiCopy.Settings.profile
        APPEARANCE -> UiCopy.Settings.theme
        QUOTES_AND_TODAY -> UiCopy.Settings.quotesAndToday
        SCHEDULING -> UiCopy.Settings.scheduling
        // Any line break in the label is flattened to a space for the single-line top bar.
        TAX_AND_PRICING -> taxTitle.replace("\n", " ")
        REGIONAL -> UiCopy.Settings.regional
        // The page name depends on the tier, so the same key can show different titles on
        // different plans.
        DATA_MANAGEMENT -> UiCopy.Settings.dataManagementPageNameForTier(tier)
        BACKUP_FOLDER -> UiCopy.Settings.cloud
        ACCOUNTANT_DATA -> UiCopy.DashboardTool.vault
        YOUR_PLAN -> UiCopy.Licensing.dialogPlanTitle
        else -> UiCopy.Settings.hub
    }
    // In backup-only mode the dashboard shortcut is passed as null, so only back leaves the page.
    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = title,
                onReturnToDashboard = if (premiumTestBackupOnly) null else onGoToDashboard,
                onBack = goBack,
                actions = {
                    // Pencil starts editing; the disk asks the form to save its draft. An invalid
                    // draft puts the form back into edit mode.
                    if (subMenu == BUSINESS_PROFILE) {
                        // editMode chooses between the two buttons, so exactly one of Save and
                        // Edit shows on the profile page.
                        if (editMode) {
                            // Leaves edit mode and bumps the nonce in a single click. The form can
                            // set edit mode again through onRevertEditMode.
                            IconButton(onClick = { editMode = false; profileSaveNonce++ }) {
                                Icon(Icons.Default.Save, contentDescription = UiCopy.Settings.doneEditingProfile)
                            }
                        } else {
                            IconButton(onClick = { editMode = true }) {
                                Icon(Icons.Default.Edit, contentDescription = UiCopy.Settings.editProfile)
                            }
                        }
                    }
                },
            )
        },
    ) { padding ->
        ProfessionalBackground {
            // The padding comes before verticalScroll here, so the 16.dp margin stays fixed and
            // does not scroll with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only the top key of the stack is drawn. Lower pages are not composed until they
                // become the top again.
                when (subMenu) {
                    BUSINESS_PROFILE -> BusinessProfileSubMenu(
                        profileRevision = revision,
                        editMode = editMode,
                        profileSaveNonce = profileSaveNonce,
                        onBumpProfileRevision = onRevisionBump,
                        onAdvanceFirstRunSetup = onFirstRunSetupCommitted,
                        onRevertEditMode = { editMode = true },
                    )
                    APPEARANCE -> AppearanceSubMenu(profileRevision = revision, onBumpProfileRevision = onRevisionBump)
                    QUOTES_AND_TODAY -> QuotesAndTodaySubMenu(profileRevision = revision, tier = tier)
                    SCHEDULING -> SchedulingSubMenu(profileRevision = revision, onBumpProfileRevision = onRevisionBump)
                    TAX_AND_PRICING ->
                        // Basic gets tax rates, cash display and line pricing here; paid tiers keep
                        // the last two under Locale & startup and get discounts, mileage and
                        // delivery tax areas instead.
                        if (FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION, tier)) {
                            // With tax calculation on, the page stacks the finance form, a section
                            // title and the delivery tax areas in this column.
                            FinancialFoundationsSubMenu(profileRevision = revision)
                            SettingsSectionTitle(UiCopy.Settings.advancedTaxSettingsTitle, UiCopy.Settings.advancedTaxSettingsSubtitle)
                            DeliveryTaxZonesSettings(profileRevision = revision)
                        } else {
                            TaxAndPricingSubMenu(profileRevision = revision, onBumpProfileRevision = onRevisionBump)
                        }
                    REGIONAL -> RegionalSubMenu(profileRevision = revision, onBumpProfileRevision = onRevisionBump)
                    // The factory reset runs the host wipe first and then replays first-run setup.
                    DATA_MANAGEMENT -> DataManagementSubMenu(
                        tier = tier,
                        revision = revision,
                        premiumTestBackupOnly = premiumTestBackupOnly,
                        onOpenSubMenu = open,
                        onOpenDataManager = onOpenDataManager,
                        onOpenIdentityVault = onOpenIdentityVault,
                        onOpenFeedback = onOpenFeedback,
                        onFactoryReset = {
                            hosts.executeFactoryReset()
                            onReplayFirstRunSetup()
                        },
                    )
                    // Restore from the folder page goes through the same Data manager callback as
                    // the Data & backups card.
                    BACKUP_FOLDER -> BackupFolderSubMenu(onOpenDataManager = onOpenDataManager)
                    ACCOUNTANT_DATA -> AccountantDataSubMenu(profileRevision = revision)
                    YOUR_PLAN -> YourPlanSubMenu(tier = tier, onViewPlans = { showPaywall = true })
                    else -> SettingsHub(tier = tier, onOpenSubMenu = open, onUpgrade = { showPaywall = true })
                }
                // The privacy link shows only on the hub and on Data & backups, and never in
                // backup-only mode.
                if (!premiumTestBackupOnly && (subMenu == null || subMenu == DATA_MANAGEMENT)) {
                    TextButton(onClick = { showPrivacyPolicy = true }, modifier = Modifier.align(Alignment.End)) {
                        Text("Privacy Policy", color = cobaltPrimary, fontSize = AppTextSizes.sm)
                    }
                }
            }
        }
    }
}

/** Section tiles, three to a row; a tile whose feature is not on the plan opens the paywall. */
@Composable
private fun SettingsHub(tier: UserTier, onOpenSubMenu: (String) -> Unit, onUpgrade: () -> Unit) {
    // Uses the same tier test as the page title in SettingsScreen.
    val taxTitle =
        if (FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION, tier)) UiCopy.Settings.finance else UiCopy.Settings.taxAndPricing
    // List order is display order, filled three tiles to a row. The accountant tile is added only
    // when the QuickBooks route is allowed, which shifts every later tile. With it there are 10
    // tiles in rows of 3, 3, 3 and 1, and without it there are 9 in rows of 3, 3 and 3.
    val tiles = buildList {
        add(Triple(UiCopy.Settings.profile, Icons.Default.Business, BUSINESS_PROFILE))
        add(Triple(UiCopy.Settings.theme, Icons.Default.Palette, APPEARANCE))
        add(Triple(UiCopy.Settings.quotesAndToday, Icons.Default.Today, QUOTES_AND_TODAY))
        add(Triple(UiCopy.Settings.scheduling, Icons.Default.Schedule, SCHEDULING))
        add(Triple(taxTitle, Icons.Default.Percent, TAX_AND_PRICING))
        add(Triple(UiCopy.Settings.regional, Icons.Default.Language, REGIONAL))
        add(Triple(UiCopy.Settings.data, Icons.Default.Storage, DATA_MANAGEMENT))
        add(Triple(UiCopy.Settings.cloud, Icons.Default.Folder, BACKUP_FOLDER))
        if (isQuickBooksSettingsRouteAllowed(tier)) {
            add(Triple(UiCopy.DashboardTool.vault, Icons.Default.AccountBalance, ACCOUNTANT_DATA))
        }
        add(Triple(UiCopy.Licensing.dialogPlanTitle, Icons.Default.WorkspacePremium, YOUR_PLAN))
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The side is worked out once from the measured width and shared by every tile. A short
        // last row keeps the same tile size and is left-aligned by Arrangement.Start.
        val tileSide = HubTileSizing.cappedTileSide(maxWidth, 3, 0.dp)
        Column {
            tiles.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                    row.forEach { (label, icon, key) ->
                        ToolCard(
                            title = label,
                            icon = icon,
                            requiredFeature = if (key == BACKUP_FOLDER) P9Feature.SCHEDULED_SAF_BACKUP else null,
                            currentTier = tier,
                            onClick = { onOpenSubMenu(key) },
                            onUpgrade = onUpgrade,
                            tileSide = tileSide,
                        )
                    }
                }
            }
        }
    }
}

/** Declared quote priority strategy, the assisted action bar and the archive switch. */
@Composable
private fun QuotesAndTodaySubMenu(profileRevision: Int, tier: UserTier) {
    // With no registry yet there is nothing to switch.
    val settings = remember(profileRevision) { ClientManager.registryManager?.settings } ?: return
    // These are local copies of the stored settings, reloaded when profileRevision changes. Each
    // switch writes the setting first and then the local copy, so the shown state follows the
    // stored value.
    var assisted by remember(profileRevision) { mutableStateOf(settings.enableAssistedMode) }
    var showArchived by remember(profileRevision) { mutableStateOf(settings.showArchivedClientsAndQuotes) }
    // A title and body pair opens the help sheet, and null hides it.
    var helpSheet by remember { mutableStateOf<Pair<String, String>?>(null) }
    SolsaZaHelpSheetHost(helpSheet) { helpSheet = null }
    RegionalSectionTitleRow(
        title = UiCopy.Settings.quotesAndToday,
        helpIconDescription = UiCopy.Settings.quotesAndTodayIntroHelpCd,
        onHelpClick = { helpSheet = UiCopy.Settings.quotesAndToday to UiCopy.Settings.quotesAndTodayIntro },
    )
    Text(UiCopy.Settings.quotesAndTodayPriorityLead, color = textDim, fontSize = AppTextSizes.sm)
    SettingsSwitchCard(
        label = UiCopy.SettingsCopy.assistedActionBarLabel,
        checked = assisted,
        onHelp = { helpSheet = UiCopy.SettingsCopy.assistedActionBarLabel to UiCopy.SettingsCopy.assistedActionBarSubtitleForTier(tier) },
        onCheckedChange = { settings.enableAssistedMode = it; assisted = it },
    )
    SettingsSwitchCard(
        label = UiCopy.SettingsCopy.showArchivedRegistryLabel,
        checked = showArchived,
        onHelp = { helpSheet = UiCopy.SettingsCopy.showArchivedRegistryLabel to UiCopy.SettingsCopy.showArchivedRegistrySubtitle },
        onCheckedChange = { settings.showArchivedClientsAndQuotes = it; showArchived = it },
    )
}

/**
 * Backup section, the Data manager and the other data pages. Backup-only builds show only the
 * backup section and the Data manager.
 */
@Composable
private fun DataManagementSubMenu(
    tier: UserTier,
    revision: Int,
    premiumTestBackupOnly: Boolean,
    onOpenSubMenu: (String) -> Unit,
    onOpenDataManager: () -> Unit,
    onOpenIdentityVault: () -> Unit,
    onOpenFeedback: () -> Unit,
    onFactoryReset: () -> Unit,
) {
    val env = LocalEnv.current
    // 0 means no dialog, and 1 to 3 select which confirmation is showing.
    var resetStep by remember { mutableIntStateOf(0) }
    // The cloud backup callback pushes BACKUP_FOLDER onto the parent stack, so back returns to
    // this page.
    DataHubBackupRestoreSection(
        billing = env.billing,
        onOpenCloudBackup = { onOpenSubMenu(BACKUP_FOLDER) },
        onOpenDataManager = onOpenDataManager,
    )
    SettingsNavCard(
        title = UiCopy.SettingsCopy.dataManagerCardTitleForTier(tier),
        desc = UiCopy.SettingsCopy.dataManagerCardSubtitleForTier(tier),
        icon = Icons.Default.Storage,
        onClick = onOpenDataManager,
    )
    // Backup-only mode stops here and skips the vault, exports, feedback and factory reset.
    if (premiumTestBackupOnly) return
    if (FeatureManager.isFeatureEnabled(P9Feature.IDENTITY_VAULT, tier)) {
        SettingsNavCard(
            title = UiCopyVault.settingsEntryTitle,
            desc = UiCopyVault.settingsEntrySubtitleForTier(tier),
            icon = Icons.Default.Lock,
            onClick = onOpenIdentityVault,
        )
    }
    // The export toggle and the accountant card use two different gates, so a tier can see one
    // without the other.
    if (QuickBooksFeatureGate.isTierEligible(tier)) {
        QuickBooksExportsToggleRow(profileRevision = revision)
    }
    if (isQuickBooksSettingsRouteAllowed(tier)) {
        SettingsNavCard(
            title = UiCopy.SettingsCopy.accountantExportCardTitle,
            desc = UiCopy.SettingsCopy.accountantExportCardSubtitle,
            icon = Icons.Default.AccountBalance,
            onClick = { onOpenSubMenu(ACCOUNTANT_DATA) },
        )
    }
    SettingsNavCard(
        title = UiCopy.SettingsCopy.feedbackCardTitle,
        desc = null,
        icon = Icons.Default.Feedback,
        onClick = onOpenFeedback,
    )
    SettingsSectionTitle(UiCopy.Settings.system, null)
    SettingsNavCard(
        title = UiCopy.SettingsCopy.factoryResetRowTitle,
        desc = UiCopy.SettingsCopy.factoryResetRowSubtitle,
        icon = Icons.Default.DeleteForever,
        onClick = { resetStep = 1 },
    )
    // Three confirmations; only the last one runs the wipe.
    if (resetStep > 0) {
        // The else branch covers step 3, the last confirmation.
        val (stepTitle, stepBody, stepConfirm) = when (resetStep) {
            1 -> Triple(
                UiCopy.SettingsCopy.factoryResetWarningTitle,
                UiCopy.SettingsCopy.factoryResetDialogBody,
                UiCopy.SettingsCopy.factoryResetFirstContinue,
            )
            2 -> Triple(
                UiCopy.SettingsCopy.factoryResetSecondWarningTitle,
                UiCopy.SettingsCopy.factoryResetSecondWarningBody,
                UiCopy.SettingsCopy.factoryResetSecondContinue,
            )
            else -> Triple(
                UiCopy.SettingsCopy.systemAuthorization,
                UiCopy.SettingsCopy.factoryResetConfirmNoPassword,
                UiCopy.SettingsCopy.deleteAppData,
            )
        }
        SolsaZaContentAlertDialog(
            onDismissRequest = { resetStep = 0 },
            title = stepTitle,
            text = { Text(stepBody, color = textDim, fontSize = AppTextSizes.button, lineHeight = AppTextSizes.lineSubtitle) },
            confirmLabel = stepConfirm,
            onConfirm = {
                if (resetStep < 3) {
                    resetStep++
                } else {
                    resetStep = 0
                    onFactoryReset()
                }
            },
            dismissButton = { SolsaZaDialogNeutralButton(UiCopy.Actions.cancel, onClick = { resetStep = 0 }) },
        )
    }
}

/** Scheduled backup folder: folder picker, frequency, run now and the last run's status. */
@Composable
private fun BackupFolderSubMenu(onOpenDataManager: () -> Unit) {
    val env = LocalEnv.current
    val hosts = LocalSettingsScreenHosts.current
    // Without a registry there is nothing to read or save, so nothing is drawn.
    val registry = ClientManager.registryManager ?: return
    val scope = rememberCoroutineScope()
    var pickFolder by remember { mutableStateOf(false) }
    // Incremented by the folder picker's result callback and passed to runScheduledBackup. Each
    // change re-reads the keyed values below.
    val backupHealthRefresh = remember { mutableIntStateOf(0) }
    // Starts as cloudReady. The run button is enabled only while the status equals that text, so
    // any other status text disables it.
    val syncStatus = remember { mutableStateOf(UiCopy.SettingsCopy.cloudReady) }
    var showFolderDetails by remember { mutableStateOf(false) }
    var helpSheet by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Stored as the parsed enum's name and read once, with no revision key. The chips compare it
    // to DAILY and WEEKLY, so a parsed value with any other name leaves no chip selected.
    var frequency by remember { mutableStateOf(BackupScheduleEngine.parseFrequency(registry.loadData("BACKUP_FREQ")).name) }
    // Re-read after each pick and each run.
    val folderUri = remember(backupHealthRefresh.intValue) { registry.loadData(BackupScheduleKeys.SAF_TARGET_URI).orEmpty() }
    // A missing or non-numeric last-backup time is passed to healthLabel as 0L.
    val health = remember(backupHealthRefresh.intValue) {
        BackupScheduleEngine.healthLabel(
            BackupScheduleEngine.nowEpochMs(),
            registry.loadData(BackupScheduleKeys.LAST_BACKUP_AT_MS)?.toLongOrNull() ?: 0L,
        )
    }
    // The stored error is shown only while the last status is exactly FAILED. Otherwise this is
    // null.
    val lastError = remember(backupHealthRefresh.intValue) {
        registry.loadData(BackupScheduleKeys.LAST_BACKUP_ERROR).orEmpty()
            .takeIf { registry.loadData(BackupScheduleKeys.LAST_BACKUP_STATUS) == "FAILED" }
    }
    // The picker shows while pickFolder is true. The first callback clears the flag and the second
    // bumps the refresh counter.
    hosts.safBackupFolderPicker(pickFolder, { pickFolder = false }, { backupHealthRefresh.intValue++ })
    SolsaZaHelpSheetHost(helpSheet) { helpSheet = null }
    SettingsCard {
        RegionalSectionTitleRow(
            title = UiCopy.Settings.cloud,
            helpIconDescription = "Help: " + UiCopy.Settings.cloud,
            onHelpClick = { helpSheet = UiCopy.Settings.cloud to UiCopy.SettingsCopy.cloudStorageNote + "\n\n" + UiCopy.SettingsCopy.demoSignedIn },
        )
        Text(UiCopy.SettingsCopy.demoFolder, color = textDim, fontSize = AppTextSizes.sm)
        Button(onClick = { pickFolder = true }, colors = SolsaZaFilledPrimaryButtonColors()) { Text("Scheduled backup folder") }
        Text(UiCopy.SettingsCopy.driveDataSubtitle, color = textDim, fontSize = AppTextSizes.sm)
        TextButton(onClick = { showFolderDetails = !showFolderDetails }) {
            Text(if (showFolderDetails) UiCopy.SettingsCopy.hideDriveData else UiCopy.SettingsCopy.viewDriveData, color = cobaltPrimary)
        }
        if (showFolderDetails) {
            // An empty stored URI falls back to the demoFolder text.
            Text(folderUri.ifEmpty { UiCopy.SettingsCopy.demoFolder }, color = graphiteText, fontSize = AppTextSizes.sm)
            Text(UiCopy.SettingsCopy.demoStorageUsed, color = textDim, fontSize = AppTextSizes.sm)
        }
    }
    SettingsCard {
        SettingsSectionTitle(UiCopy.SettingsCopy.backupSchedulePrefix, UiCopy.SettingsCopy.backupFrequencySubtitle)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("DAILY", "WEEKLY").forEach { key ->
                SettingsThemeChip(
                    label = UiCopy.SettingsCopy.backupFrequencyDisplay(key),
                    isSelected = frequency == key,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        frequency = key
                        registry.saveData("BACKUP_FREQ", key)
                        hosts.syncBackupSchedule()
                    },
                )
            }
        }
    }
    SettingsCard {
        SettingsSectionTitle(UiCopy.SettingsCopy.cloudUploadBackup, UiCopy.SettingsCopy.cloudUploadBackupSubtitle)
        Button(
            onClick = {
                scope.launch {
                    // Runs in the composition's coroutine scope, so it is cancelled if this page
                    // leaves composition. The cloud upload is passed in as a lambda together with
                    // the refresh counter.
                    runScheduledBackup(env, { runCloudBackup(hosts, env, syncStatus) }, backupHealthRefresh)
                }
            },
            enabled = syncStatus.value == UiCopy.SettingsCopy.cloudReady,
            colors = SolsaZaFilledPrimaryButtonColors(),
        ) { Text(UiCopy.SettingsCopy.cloudUploadBackup) }
        SettingsSectionTitle(UiCopy.Settings.sectionSync, null)
        Text(syncStatus.value, color = graphiteText, fontSize = AppTextSizes.sm)
        Text(health, color = graphiteText, fontSize = AppTextSizes.sm)
        // A null or blank error adds no line.
        lastError?.takeIf { it.isNotBlank() }?.let { Text(it, color = textDim, fontSize = AppTextSizes.sm) }
    }
    SettingsNavCard(
        title = UiCopy.SettingsCopy.cloudRestore,
        desc = UiCopy.SettingsCopy.cloudRestoreSubtitle,
        icon = Icons.Default.Storage,
        onClick = onOpenDataManager,
    )
}

/** Current plan, the plan list and the locked-preview switch. */
@Composable
private fun YourPlanSubMenu(tier: UserTier, onViewPlans: () -> Unit) {
    // Settings can be null. The switch is then hidden and the local flag defaults to true.
    val settings = ClientManager.registryManager?.settings
    // The remember has no key, so the stored preference is read only on the first composition of
    // this page.
    var showPreviews by remember { mutableStateOf(settings?.showLockedPlanPreviews ?: true) }
    var helpSheet by remember { mutableStateOf<Pair<String, String>?>(null) }
    SolsaZaHelpSheetHost(helpSheet) { helpSheet = null }
    SettingsCard {
        RegionalSectionTitleRow(
            title = UiCopy.SettingsCopy.planSubscriptionTitle,
            helpIconDescription = UiCopy.SettingsCopy.planTierReadOnlyHelpCd,
            onHelpClick = { helpSheet = UiCopy.SettingsCopy.planTierReadOnlyHelpTitle to UiCopy.SettingsCopy.planTierReadOnlyHint },
        )
        Text(tier.displayLabel(), color = graphiteText, fontSize = AppTextSizes.button, fontWeight = FontWeight.Bold)
        Button(onClick = onViewPlans, colors = SolsaZaFilledPrimaryButtonColors()) {
            Text(UiCopy.SettingsCopy.planSubscriptionViewPlans)
        }
    }
    if (settings != null) {
        SettingsSwitchCard(
            label = UiCopyTierPreview.lockedPlanPreviewsLabel,
            checked = showPreviews,
            onHelp = { helpSheet = UiCopyTierPreview.lockedPlanPreviewsLabel to UiCopyTierPreview.lockedPlanPreviewsSubtitle },
            onCheckedChange = { settings.showLockedPlanPreviews = it; showPreviews = it },
        )
    }
}

/**
 * Draws a section heading, with the dim subtitle line only when subtitle is non-null.
 */
@Composable
private fun SettingsSectionTitle(title: String, subtitle: String?) {
    Text(title, color = cobaltPrimary, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
    if (subtitle != null) Text(subtitle, color = textDim, fontSize = AppTextSizes.sm)
}

/**
 * Gives every settings card the same frame, with the content in a 16.dp padded column spaced 10.dp
 * apart.
 */
@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/** Switch row on a settings card, with a help icon beside the label. */
@Composable
private fun SettingsSwitchCard(label: String, checked: Boolean, onHelp: () -> Unit, onCheckedChange: (Boolean) -> Unit) {
    SettingsCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f), color = graphiteText, fontSize = AppTextSizes.button)
            // The help button's description repeats the label after a Help: prefix, so each
            // switch's help is named apart.
            SolsaZaHelpIconButton(contentDescription = "Help: $label", onClick = onHelp)
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}

/** Full-width card: [icon], bold [title] and [desc]; a tap anywhere runs [onClick]. */
@Composable
private fun SettingsNavCard(title: String, desc: String?, icon: ImageVector, onClick: () -> Unit) {
    // The Surface overload that takes onClick makes the whole card the tap target, not just the
    // text.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = cardElevated,
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, tint = cobaltPrimary)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = AppTextSizes.button, color = graphiteText)
                // A null desc leaves only the title in the column.
                if (desc != null) Text(desc, fontSize = AppTextSizes.sm, color = textDim)
            }
        }
    }
}
