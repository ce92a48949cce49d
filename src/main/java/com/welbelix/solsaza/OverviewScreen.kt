/*
 * Builds the Today screen from the client list, the expense entries and the stored settings,
 * deriving this month's money flow, the unexported records, the quote sections and one
 * highest-priority action, each keyed on dataRevision. OverviewScreen computes these values and
 * passes them to OverviewContent. OverviewContent hosts the help sheet and the export dialogs,
 * then fills a single LazyColumn through overviewTodayItems in the section order that
 * OverviewHubEngine returns. The IIF export runs as a small state machine in qbExportStep: the
 * card button moves it to ChooseFormat or PlainUnencrypted, and each share path resets it to None,
 * marks the export done and copies the stored timestamp back into lastExportTsState, so the
 * unexported set is computed again. Every help button writes a title and body pair into one shared
 * todayHelpSheet state, and null means the sheet is closed.
 */
package com.welbelix.solsaza

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.UtilityRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.IncrementalExportEngine
import com.solsaza.registry.RegistryBackedInternalSettings
import com.solsaza.ui.screens.OverviewQbExportStep
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.ExportFormatChoiceDialog
import com.welbelix.solsaza.ui.UnencryptedExportWarningDialog
import com.welbelix.solsaza.ui.security.SecureWindowEffect
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.QuoteLifecycleActionRegistry
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.buttonLabel
import com.welbelix.solsaza.export.ProtectedExportPassword
import com.solsaza.logic.QuickBooksVault
import com.solsaza.logic.QuickBooksVaultEncryptor
import com.solsaza.registry.InternalSettings
import kotlin.text.encodeToByteArray
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.solsaza.ui.SolsaZaActionBar
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.solsaza.core.FeatureManager
import com.solsaza.core.P9Feature
import com.solsaza.logic.QuotePriorityEngine.TodayHubSectionId
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import com.welbelix.solsaza.ui.cobaltPrimary
import com.welbelix.solsaza.ui.graphiteText
import com.solsaza.core.UserTier
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.UiCopy
import com.solsaza.ui.theme.AppTextSizes
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.welbelix.solsaza.ui.safetyYellow
import com.welbelix.solsaza.ui.textDim
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.graphics.Color
import com.welbelix.solsaza.ui.textPrimary
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.solsaza.logic.backup.BackupScheduleEngine
import com.solsaza.logic.backup.BackupScheduleKeys
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.screens.ChaseArPaymentForRow
import com.solsaza.ui.screens.TodayBackupHealthCard
import com.solsaza.ui.screens.runScheduledBackup
import com.solsaza.ui.shell.TodayRouteExtras
import kotlinx.coroutines.launch

/**
 * Most derived values are remembered per dataRevision, so recomposition does not rescan the
 * clients each frame. A parent that changes clients, quotes or expenses must therefore bump
 * dataRevision, or the sections keep showing old lists. The callbacks take only ids: onOpenQuote
 * and onOpenSchedule always receive the client id first, then the quote id.
 */
@Composable
fun OverviewScreen(
    dataRevision: Int,
    expenseRegistry: ExpenseRegistry,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onOpenClient: (String) -> Unit,
    onOpenQuote: (String, String) -> Unit,
    onOpenSchedule: (String, String) -> Unit,
    todayExtras: TodayRouteExtras = TodayRouteExtras(),
    onOpenDataManager: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val env = LocalEnv.current
    val scope = rememberCoroutineScope()
    // This counter is handed to runScheduledBackup. Because its int value is one of the keys of
    // backupHealth, any change to it recomputes the health label even when dataRevision stays the
    // same.
    val backupHealthRefresh = remember { mutableIntStateOf(0) }
    val dialer = remember(context) { AppDialer(context) }
    val util = remember { UtilityRegistry() }
    // The manager is read again on each revision and may be null. A null manager leaves settings
    // null, which hides the export card and keeps both export dialogs from showing.
    val mgr = remember(dataRevision) { ClientManager.registryManager }
    val settings = remember(dataRevision, mgr) { mgr?.let { RegistryBackedInternalSettings(it) } }
    // With no manager loaded, assisted mode counts as on, so the action bar can still appear.
    val assistedModeEnabled = mgr?.settings?.enableAssistedMode ?: true

    // The date key stays fixed while the screen remains composed and dataRevision is unchanged. A
    // day boundary alone does not refresh the job and overdue sections.
    val todayKey = remember(dataRevision) { OverviewHubEngine.todayDateKey() }
    val clients = remember(dataRevision) { ClientManager.getAllClients() }
    val monthFlow = remember(dataRevision) {
        OverviewHubEngine.monthMoneyFlowSnapshot(clients, expenseRegistry.getAllEntries())
    }

    // The timestamp is held as mutable state, not as a plain read of settings, so the share
    // functions can write the new value back. It is created again from settings whenever
    // dataRevision or settings change, and it starts at 0 when settings is null.
    val lastExportTsState = remember(dataRevision, settings) {
        mutableLongStateOf(settings?.lastExportTimestamp ?: 0L)
    }
    // Reading longValue here subscribes this composable to the state. After an export writes the
    // new timestamp, the screen recomposes and unexportedData is recomputed with it as a key.
    val lastExportTsRef = lastExportTsState.longValue

    val unexportedData = remember(lastExportTsRef, dataRevision, clients, expenseRegistry) {
        IncrementalExportEngine.getUnexportedRecords(lastExportTsRef, clients, expenseRegistry.getAllEntries())
    }
    // Quotes and expenses are counted together. For example, 3 unexported quotes and 2 unexported
    // expenses give 5 for the export card, and a total of 0 hides its export button.
    val unexportedCount = unexportedData.unexportedQuotes.size + unexportedData.unexportedExpenses.size

    // Holds null when no help sheet is open; otherwise the pair is the sheet's title, then its
    // body text.
    val todayHelpSheet = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Selects which export dialog shows, if any, and whether the secure window effect is composed.
    // It begins at None each time the screen enters composition.
    val qbExportStep = remember { mutableStateOf(OverviewQbExportStep.None) }

    val drafts = remember(dataRevision) { OverviewHubEngine.openEstimateDrafts(clients) }
    val todayJobs = remember(dataRevision, todayKey) {
        OverviewHubEngine.scheduledJobsToday(clients, todayKey)
    }
    val waiting = remember(dataRevision) { OverviewHubEngine.waitingOnClient(clients) }
    val approved = remember(dataRevision) { OverviewHubEngine.approvedScheduleNext(clients) }
    val collect = remember(dataRevision, todayKey) { OverviewHubEngine.collectPaymentOverdue(clients, todayKey) }
    // The returned ids set the order of the task sections below the fixed cards at the top. Any id
    // missing from the list leaves its section off the screen.
    val overviewTaskOrder = remember(dataRevision, drafts, waiting, approved, todayJobs, collect, clients, todayKey) {
        OverviewHubEngine.todayTaskSectionOrder(drafts, waiting, approved, todayJobs, collect, emptyList(), clients, todayKey)
    }
    // The last backup time is stored as text under LAST_BACKUP_AT_MS. A missing or non-numeric
    // value becomes 0 before healthLabel compares it with the current time.
    val backupHealth = remember(dataRevision, mgr, backupHealthRefresh.intValue) {
        BackupScheduleEngine.healthLabel(
            BackupScheduleEngine.nowEpochMs(),
            mgr?.loadData(BackupScheduleKeys.LAST_BACKUP_AT_MS)?.toLongOrNull() ?: 0L,
        )
    }
    // The backup card shows only when the platform supplies a backup runner.
    val onRunBackup = todayExtras.onRunScheduledBackup?.let { run ->
        { scope.launch { runScheduledBackup(env, run, backupHealthRefresh) }; Unit }
    }
    // The highest-priority quote across all of today's sections anchors the action bar.
    val todayActionAnchor = remember(dataRevision, drafts, waiting, approved, todayJobs, clients, todayKey) {
        // A local type that pairs a quote with its client id, because job rows carry ids where the
        // other sections carry a Quote.
        data class Pick(val cid: String, val q: Quote)
        val picks = buildList {
            drafts.forEach { add(Pick(it.clientId, it.quote)) }
            waiting.forEach { add(Pick(it.clientId, it.quote)) }
            approved.forEach { add(Pick(it.clientId, it.quote)) }
            /**
             * A job holds only ids, so its quote is looked up through the clients list. When
             * either the client or the quote is missing, continue skips that job rather than
             * failing.
             */
            for (j in todayJobs) {
                val q = clients.find { it.id == j.clientId }?.quotes?.find { it.quoteId == j.quoteId }
                    ?: continue
                add(Pick(j.clientId, q))
            }
        }
        // Overdue collect-payment rows are never candidates. maxByOrNull keeps the first element
        // among equal scores, so on a tie drafts win over waiting, waiting over approved, and
        // approved over jobs.
        val best = picks.maxByOrNull { OverviewHubEngine.quotePriorityScore(it.q, todayKey) }
        // When no label can be found for the best quote, no anchor is built and the action bar
        // item draws nothing.
        val barLab = best?.let { barLabelForQuote(it.q) }
        if (best != null && barLab != null) {
            TodayActionAnchor(best.cid, best.q.quoteId, barLab)
        } else {
            null
        }
    }

    // The top bar opens the help sheet and the content hosts and dismisses it. Both hold the same
    // todayHelpSheet state object.
    Scaffold(
        topBar = {
            OverviewTopBar(
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack,
                todayHelpSheet = todayHelpSheet
            )
        },
        content = { padding ->
            OverviewContent(
                settings = settings,
                context = context,
                unexportedData = unexportedData,
                lastExportTimestamp = lastExportTsState,
                qbExportStep = qbExportStep,
                todayHelpSheet = todayHelpSheet,
                assistedModeEnabled = assistedModeEnabled,
                todayActionAnchor = todayActionAnchor,
                onOpenQuote = onOpenQuote,
                monthMoneyFlow = monthFlow,
                util = util,
                unexportedCount = unexportedCount,
                taskSectionOrder = overviewTaskOrder,
                draftEstimates = drafts,
                clients = clients,
                onOpenClient = onOpenClient,
                onOpenSchedule = onOpenSchedule,
                dialer = dialer,
                waiting = waiting,
                approvedSchedule = approved,
                jobs = todayJobs,
                padding = padding,
                collectPayment = collect,
                onChaseArPayment = todayExtras.onChaseArPayment,
                backupHealth = backupHealth,
                onRunBackup = onRunBackup,
                onOpenDataManager = onOpenDataManager,
            )
        }
    )
}

private fun androidx.compose.runtime.MutableLongState.readLastExportTimestamp(): Long = longValue

private fun androidx.compose.runtime.MutableLongState.writeLastExportTimestamp(value: Long) {
  longValue = value
}

/**
 * A value read through this extension inside a composable is still a snapshot read, so the caller
 * recomposes when the sheet opens or closes.
 */
private fun MutableState<Pair<String, String>?>.readTodayHelpSheet(): Pair<String, String>? = value

private fun MutableState<Pair<String, String>?>.writeTodayHelpSheet(value: Pair<String, String>?) {
  this.value = value
}

/**
 * Same pattern for the export step: reads made inside OverviewContent tie the dialogs to the
 * current step.
 */
private fun MutableState<OverviewQbExportStep>.readQbExportStep(): OverviewQbExportStep = value

private fun MutableState<OverviewQbExportStep>.writeQbExportStep(value: OverviewQbExportStep) {
  this.value = value
}

/**
 * Returns the label of the next lifecycle action when one exists, and returns it as is even if it
 * is null. The recommended action from the status registry is used only when there is no next
 * action.
 */
private fun barLabelForQuote(quote: Quote): String? {
  val next = QuoteLifecycleActionRegistry.getNextLogicalAction(quote)
  return if (next != null) {
    next.buttonLabel(quote)
  } else {
    QuoteStatusRegistry.getRecommendedAction(quote)
  }
}

/**
 * Linear search by id that returns null when no client matches. The rows use it for the phone
 * lookup, for dialing and for the payment chase.
 */
internal fun clientById(
  clients: List<BusinessClient>,
  clientId: String,
): BusinessClient? = clients.find { it.id == clientId }

/**
 * The info button writes a title and body pair into todayHelpSheet. The sheet itself is drawn by
 * OverviewContent, not here.
 */
@Composable
private fun OverviewTopBar(
  onReturnToDashboard: () -> Unit,
  onBack: () -> Unit,
  todayHelpSheet: MutableState<Pair<String, String>?>,
) {
  StandardPageTopBar(
    title = "Today",
    onReturnToDashboard = onReturnToDashboard,
    onBack = onBack,
    actions = {
      IconButton(
        onClick = {
          todayHelpSheet.writeTodayHelpSheet(
            "Today" to
              "Today is your **daily command screen**: money in/out this month, then open quote work sorted by **one priority order** (same as **Quotes** and **Clients**). Each row shows status and the **next step** so you know what to do without digging through menus. Tune follow-up and draft timing under **Settings → Scheduling → Quotes & automation**. Optional **Assisted action bar** (**Settings → Quotes & Today**) adds one compact lifecycle action here and in quotes. Sort order: **Help → Quote priority strategy**. Everything N78-Ops handles: **Help → Stay focused on the work**.",
          )
        },
      ) {
        Icon(Icons.Filled.Info, contentDescription = "How Today works")
      }
    },
  )
}

/**
 * Dialogs and effects come before the list: the secure window effect while an export step is
 * active, the help sheet, then at most one export dialog. Both dialogs also require settings, so
 * with null settings a step change shows nothing.
 */
@Composable
private fun OverviewContent(
  settings: RegistryBackedInternalSettings?,
  context: Context,
  unexportedData: IncrementalExportEngine.ExportData,
  lastExportTimestamp: MutableLongState,
  qbExportStep: MutableState<OverviewQbExportStep>,
  todayHelpSheet: MutableState<Pair<String, String>?>,
  assistedModeEnabled: Boolean,
  todayActionAnchor: TodayActionAnchor?,
  onOpenQuote: (String, String) -> Unit,
  monthMoneyFlow: OverviewHubEngine.MonthMoneyFlowSnapshot,
  util: UtilityRegistry,
  unexportedCount: Int,
  taskSectionOrder: List<TodayHubSectionId>,
  draftEstimates: List<OverviewHubEngine.WaitingQuote>,
  clients: List<BusinessClient>,
  onOpenClient: (String) -> Unit,
  onOpenSchedule: (String, String) -> Unit,
  dialer: AppDialer,
  waiting: List<OverviewHubEngine.WaitingQuote>,
  approvedSchedule: List<OverviewHubEngine.WaitingQuote>,
  jobs: List<OverviewHubEngine.ScheduledJobToday>,
  padding: PaddingValues,
  collectPayment: List<OverviewHubEngine.WaitingQuote>,
  onChaseArPayment: (Quote, BusinessClient) -> Unit,
  backupHealth: String,
  onRunBackup: (() -> Unit)?,
  onOpenDataManager: (() -> Unit)?,
) {
  // SecureWindowEffect is part of the composition only while the step is ChooseFormat or
  // PlainUnencrypted. Once a share or a dismiss sets None, it leaves composition.
  if (qbExportStep.readQbExportStep() != OverviewQbExportStep.None) {
    SecureWindowEffect()
  }
  // The help sheet host is always composed. It receives null when no sheet is open, and dismissing
  // it writes null back.
  SolsaZaHelpSheetHost(
    todayHelpSheet.readTodayHelpSheet(),
    onDismiss = { todayHelpSheet.writeTodayHelpSheet(null) },
  )
  // The password-protected choice runs the whole export inside the dialog callback. The plain
  // choice only advances the step, so on the next recomposition the warning dialog replaces this
  // one.
  if (settings != null && qbExportStep.readQbExportStep() == OverviewQbExportStep.ChooseFormat) {
    ExportFormatChoiceDialog(
      onDismiss = { qbExportStep.writeQbExportStep(OverviewQbExportStep.None) },
      onPasswordProtected = {
        shareEncryptedQuickBooksExport(
          settingsForQb = settings,
          context = context,
          unexportedData = unexportedData,
          qbExportStep = qbExportStep,
          lastExportTimestamp = lastExportTimestamp,
        )
      },
      onPlainFile = {
        qbExportStep.writeQbExportStep(OverviewQbExportStep.PlainUnencrypted)
      },
    )
  }
  // This step is reached only through onPlainFile above. ChooseFormat and
  // PlainUnencrypted exclude each other, so at most one export dialog shows at a time. Dismissing
  // either one returns the flow to None.
  if (settings != null && qbExportStep.readQbExportStep() == OverviewQbExportStep.PlainUnencrypted) {
    // Confirming shares the unencrypted file. The step is reset to None inside
    // sharePlainQuickBooksExport before the file is built.
    UnencryptedExportWarningDialog(
      onConfirm = {
        sharePlainQuickBooksExport(
          unexportedData = unexportedData,
          s = settings,
          context = context,
          qbExportStep = qbExportStep,
          lastExportTimestamp = lastExportTimestamp,
        )
      },
      onDismiss = { qbExportStep.writeQbExportStep(OverviewQbExportStep.None) },
    )
  }
  ProfessionalBackground {
    // The Scaffold insets are applied first, then a fixed 12dp side margin. spacedBy puts 10dp
    // between every item, including the empty-state lines and any item that draws nothing.
    LazyColumn(
      modifier =
        Modifier
          .fillMaxSize()
          .padding(padding)
          .padding(horizontal = 12.dp),
      contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Called on this column's scope, the sections add their items straight into this single
      // LazyColumn, in taskSectionOrder.
      overviewTodayItems(
        settings = settings,
        taskSectionOrder = taskSectionOrder,
        assistedModeEnabled = assistedModeEnabled,
        todayActionAnchor = todayActionAnchor,
        onOpenQuote = onOpenQuote,
        monthMoneyFlow = monthMoneyFlow,
        util = util,
        todayHelpSheet = todayHelpSheet,
        unexportedCount = unexportedCount,
        qbExportStep = qbExportStep,
        draftEstimates = draftEstimates,
        waiting = waiting,
        approvedSchedule = approvedSchedule,
        jobs = jobs,
        onOpenClient = onOpenClient,
        onOpenSchedule = onOpenSchedule,
        clients = clients,
        dialer = dialer,
        collectPayment = collectPayment,
        onChaseArPayment = onChaseArPayment,
        backupHealth = backupHealth,
        onRunBackup = onRunBackup,
        onOpenDataManager = onOpenDataManager,
      )
    }
  }
}

/** Encrypts the QuickBooks IIF export with the master password, shares it and marks the export completed. */
private fun shareEncryptedQuickBooksExport(
    settingsForQb: RegistryBackedInternalSettings?,
    context: Context,
    unexportedData: IncrementalExportEngine.ExportData,
    qbExportStep: MutableState<OverviewQbExportStep>,
    lastExportTimestamp: MutableLongState,
) {
    // With null settings the function returns at once, and the step is left unchanged.
    val s = settingsForQb ?: return
    val password = ProtectedExportPassword.masterPassword()
    // Without a stored master password the user is notified and the flow closes to None. Nothing
    // is shared and the export is not marked done.
    if (password == null) {
        ProtectedExportPassword.notifyMissingMasterPassword(context)
        qbExportStep.value = OverviewQbExportStep.None
        return
    }
    // The step is cleared before the export work starts, so the dialog closes no matter how the
    // later steps end.
    qbExportStep.value = OverviewQbExportStep.None
    // The IIF text covers only the records in unexportedData as they were at the last
    // recomposition. The cast requires the settings object to be an InternalSettings.
    val iifString = IncrementalExportEngine.generateIifQbd(unexportedData, s as InternalSettings)
    // The lambda adapts encryptUtf8 to the Encryptor interface. encryptData then takes the IIF
    // text and the password.
    val enc = QuickBooksVault.Encryptor { plaintext, secretKey ->
        QuickBooksVaultEncryptor.encryptUtf8(plaintext, secretKey)
    }
    val encryptedPayload = enc.encryptData(iifString, password)
    // The current epoch milliseconds in the base file name give each export its own time-stamped
    // name.
    QuickBooksVaultShare.shareEncryptedPayload(
        context = context,
        payload = encryptedPayload,
        baseFileName = "N78-Ops_quickbooks_${System.currentTimeMillis()}",
        chooserTitle = "Send encrypted QuickBooks export",
    )
    // The export is marked done as soon as the share call returns. The next unexported set starts
    // from the new stored timestamp.
    s.markExportCompleted()
    // Copying the stored timestamp into the state recomposes OverviewScreen, which recomputes
    // unexportedData and unexportedCount from it. When the count reaches 0, the export button is
    // hidden.
    lastExportTimestamp.longValue = s.lastExportTimestamp
}

/** Shares the QuickBooks IIF export as plain UTF-8 bytes and marks the export completed. */
private fun sharePlainQuickBooksExport(
    unexportedData: IncrementalExportEngine.ExportData,
    s: RegistryBackedInternalSettings,
    context: Context,
    qbExportStep: MutableState<OverviewQbExportStep>,
    lastExportTimestamp: MutableLongState,
) {
    // Follows the same order as the encrypted path: reset the step, build the IIF text, share it,
    // mark the export done, then push the new timestamp into the state.
    qbExportStep.value = OverviewQbExportStep.None
    val iifString = IncrementalExportEngine.generateIifQbd(unexportedData, s as InternalSettings)
    // encodeToByteArray encodes the text as UTF-8.
    val bytes = iifString.encodeToByteArray()
    QuickBooksVaultShare.sharePlainIifPayload(
        context = context,
        payload = bytes,
        baseFileName = "N78-Ops_quickbooks_${System.currentTimeMillis()}",
        chooserTitle = "Send QuickBooks export",
    )
    s.markExportCompleted()
    lastExportTimestamp.longValue = s.lastExportTimestamp
}

/**
 * The head items are added in a fixed order: action bar, money card, export card when allowed,
 * backup card when a runner exists. The task sections follow in taskSectionOrder. Each row key
 * joins a section prefix with the client id and quote id, and LazyColumn requires unique keys, so
 * each pair may appear only once per section and each section id only once in the order.
 */
private fun LazyListScope.overviewTodayItems(
    settings: RegistryBackedInternalSettings?,
    taskSectionOrder: List<TodayHubSectionId>,
    assistedModeEnabled: Boolean,
    todayActionAnchor: TodayActionAnchor?,
    monthMoneyFlow: OverviewHubEngine.MonthMoneyFlowSnapshot,
    util: UtilityRegistry,
    todayHelpSheet: MutableState<Pair<String, String>?>,
    draftEstimates: List<OverviewHubEngine.WaitingQuote>,
    waiting: List<OverviewHubEngine.WaitingQuote>,
    approvedSchedule: List<OverviewHubEngine.WaitingQuote>,
    jobs: List<OverviewHubEngine.ScheduledJobToday>,
    unexportedCount: Int,
    qbExportStep: MutableState<OverviewQbExportStep>,
    clients: List<BusinessClient>,
    dialer: AppDialer,
    onOpenClient: (String) -> Unit,
    onOpenQuote: (clientId: String, quoteId: String) -> Unit,
    onOpenSchedule: (clientId: String, quoteId: String) -> Unit,
    collectPayment: List<OverviewHubEngine.WaitingQuote>,
    onChaseArPayment: (Quote, BusinessClient) -> Unit,
    backupHealth: String,
    onRunBackup: (() -> Unit)?,
    onOpenDataManager: (() -> Unit)?,
) {
    // This keyed item is added in every case. It draws nothing when assisted mode is off or when
    // there is no anchor.
    item(key = "today_action_bar") {
        if (assistedModeEnabled && todayActionAnchor != null) {
            SolsaZaActionBar(
                label = todayActionAnchor.barLabel,
                onClick = {
                    onOpenQuote(todayActionAnchor.clientId, todayActionAnchor.quoteId)
                },
            )
        }
    }
    item {
        MonthMoneyFlowItem(
            monthMoneyFlow = monthMoneyFlow,
            util = util,
            todayHelpSheet = todayHelpSheet,
        )
    }
    // The export card needs both loaded settings and the TAX_CALCULATION feature. The dialogs
    // check settings too, but not the feature.
    if (settings != null && FeatureManager.isFeatureEnabled(P9Feature.TAX_CALCULATION)) {
        val taxCardUnexportedCount = unexportedCount

        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = cardElevated),
                border = BorderStroke(1.dp, cardStroke),
            ) {
                // QbExportContent has a ColumnScope receiver, which the Card's content lambda
                // supplies.
                QbExportContent(
                    unexportedCount = taxCardUnexportedCount,
                    todayHelpSheet = todayHelpSheet,
                    qbExportStep = qbExportStep,
                )
            }
        }
    }
    if (onRunBackup != null) {
        item(key = "today_backup") {
            TodayBackupHealthCard(healthLabel = backupHealth, onRunBackup = onRunBackup, onOpenDataManager = onOpenDataManager)
        }
    }
    // Each section id adds its own items. With an empty list, Drafts shows a titled header with an
    // empty line, Waiting and JobsToday show only an empty line, and ApprovedSchedule and
    // CollectPayment add nothing.
    taskSectionOrder.forEach { sectionId ->
        when (sectionId) {
            // In the empty case the titled header and the empty line share one item. In the
            // non-empty case the title and each row are separate items.
            TodayHubSectionId.Drafts ->
                if (draftEstimates.isEmpty()) {
                    item(key = "today_drafts_empty") {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(0.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            val titleText = "Estimate drafts to finish"
                            // remember inside the item caches the click lambda while the item
                            // stays composed. The lambda captures the shared sheet state and the
                            // constant title.
                            val onHelp = remember {
                                {
                                    todayHelpSheet.value =
                                        titleText to
                                            "Unsent drafts live under Clients or Quotes until you lock and send."
                                }
                            }
                            // false is passed by position as includeTopInset, so the empty-state
                            // header leaves out the 2dp top padding that the non-empty header has.
                            SectionTitleWithHelp(
                                title = titleText,
                                helpContentDescription = "Help: estimate drafts to finish",
                                false,
                                onHelp,
                            )
                            EmptyLineUnderSection("No open estimate drafts.")
                        }
                    }
                } else {
                    item(key = "today_drafts_title") {
                        val helpTitle = "Estimate drafts to finish"
                        val onHelp = remember {
                            {
                                todayHelpSheet.value =
                                    helpTitle to
                                        "Unsent drafts live under Clients or Quotes until you lock and send."
                            }
                        }
                        SectionTitleWithHelp(
                            title = helpTitle,
                            helpContentDescription = "Help: estimate drafts to finish",
                            onHelpClick = onHelp,
                        )
                    }
                    // Keys of the form draft-clientId-quoteId tie each row's state to its quote
                    // when the list reorders between revisions.
                    items(
                        draftEstimates,
                        key = { "draft-${it.clientId}-${it.quote.quoteId}" },
                    ) { row ->
                        TodayPipelineQuoteRow(
                            row = row,
                            onOpenClient = onOpenClient,
                            onOpenQuote = onOpenQuote,
                            onOpenSchedule = onOpenSchedule,
                            emphasizeWaiting = false,
                            clients = clients,
                            dialer = dialer,
                        )
                    }
                }
            // Only the empty-state line is added here. The title Waiting on signature appears only
            // above actual rows.
            TodayHubSectionId.Waiting ->
                if (waiting.isEmpty()) {
                    item(key = "today_waiting_empty") {
                        EmptyLineUnderSection("No estimates in Saved / Sent / Viewed yet.")
                    }
                } else {
                    item(key = "today_waiting_title") {
                        SectionTitle("Waiting on signature")
                    }
                    // emphasizeWaiting set to true gives each row the waitingLine subtitle with
                    // the quote id.
                    items(waiting, key = { "wait-${it.clientId}-${it.quote.quoteId}" }) { row ->
                        TodayPipelineQuoteRow(
                            row = row,
                            onOpenClient = onOpenClient,
                            onOpenQuote = onOpenQuote,
                            onOpenSchedule = onOpenSchedule,
                            emphasizeWaiting = true,
                            clients = clients,
                            dialer = dialer,
                        )
                    }
                }
            // This section has no title item and no empty line. Each row instead carries the main
            // line Approved job and the schedule subtitle through showApprovedBadge.
            TodayHubSectionId.ApprovedSchedule ->
                if (approvedSchedule.isNotEmpty()) {
                    items(approvedSchedule, key = { "approved-${it.clientId}-${it.quote.quoteId}" }) { row ->
                        TodayPipelineQuoteRow(
                            row = row,
                            onOpenClient = onOpenClient,
                            onOpenQuote = onOpenQuote,
                            onOpenSchedule = onOpenSchedule,
                            emphasizeWaiting = false,
                            title = "Approved job",
                            showApprovedBadge = true,
                            clients = clients,
                            dialer = dialer,
                        )
                    }
                }
            TodayHubSectionId.JobsToday ->
                if (jobs.isEmpty()) {
                    item(key = "today_jobs_empty") {
                        EmptyLineUnderSection(
                            "Nothing dated for this calendar day in Schedule (visits link from quotes).",
                        )
                    }
                } else {
                    item(key = "today_jobs_title") {
                        SectionTitle("Scheduled jobs today")
                    }
                    // A job carries ids rather than a Quote, so it uses ElevatedTaskRow instead of
                    // a job card. Tapping the card opens the client, while the bar opens the
                    // schedule for that quote.
                    items(jobs, key = { "job-${it.clientId}-${it.quoteId}" }) { item ->
                        ElevatedTaskRow(
                            onClick = { onOpenClient(item.clientId) },
                            trailing = {
                                SolsaZaActionBar(
                                    label = "Schedule",
                                    onClick = { onOpenSchedule(item.clientId, item.quoteId) },
                                )
                            },
                            content = {
                                Text(
                                    UiCopy.Today.jobLine(item.clientDisplayName, item.quoteId),
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            },
                        )
                    }
                }
            // Overdue balances, each with an SMS chase from the templates; an empty list adds nothing.
            TodayHubSectionId.CollectPayment ->
                if (collectPayment.isNotEmpty()) {
                    item(key = "today_collect_title") { SectionTitle(UiCopy.Today.sectionCollectPayment) }
                    // clientById returns null when the client is not in the list, and
                    // ChaseArPaymentForRow receives that value together with the row and the
                    // callback.
                    items(collectPayment, key = { "collect-${it.clientId}-${it.quote.quoteId}" }) { row ->
                        ElevatedTaskRow(
                            onClick = { onOpenClient(row.clientId) },
                            trailing = {
                                SolsaZaActionBar(
                                    label = UiCopy.Today.chaseSms,
                                    onClick = ChaseArPaymentForRow(clientById(clients, row.clientId), onChaseArPayment, row),
                                )
                            },
                            content = { Text(UiCopy.Today.jobLine(row.clientDisplayName, row.quote.quoteId), fontWeight = FontWeight.SemiBold) },
                        )
                    }
                }
            // This screen has no milestone section.
            TodayHubSectionId.MilestoneDue -> Unit
        }
    }
}

// Opens the quote that the today-action anchor points at.
private fun quickOpenOnClick(
    todayActionAnchor: TodayActionAnchor,
    onOpenQuote: (String, String) -> Unit,
): () -> Unit {
    // The lambda captures the anchor's ids when it is created, so a later anchor needs a new
    // lambda.
    val onClickTodo = { onOpenQuote(todayActionAnchor.clientId, todayActionAnchor.quoteId) }
    return onClickTodo
}

/**
 * Uses the same card style as the export card: 10dp corners, the elevated container color and a
 * 1dp stroke.
 */
@Composable
private fun MonthMoneyFlowCard(
    snapshot: OverviewHubEngine.MonthMoneyFlowSnapshot,
    formatCurrency: (Double) -> String,
    onHelpClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = cardElevated),
        border = BorderStroke(1.dp, cardStroke)
    ) {
        // Called on the card's own ColumnScope so the content can use column-only modifiers.
        MonthMoneyFlowCardContent(snapshot, formatCurrency, onHelpClick)
    }
}

/**
 * formatCurrency is remembered per util and the help click per month snapshot, so the card
 * receives the same lambdas until those inputs change.
 */
@Composable
private fun LazyItemScope.MonthMoneyFlowItem(
    monthMoneyFlow: OverviewHubEngine.MonthMoneyFlowSnapshot,
    util: UtilityRegistry,
    todayHelpSheet: MutableState<Pair<String, String>?>
) {
    MonthMoneyFlowCard(
        snapshot = monthMoneyFlow,
        formatCurrency = remember(util) { { util.formatCurrency(it) } },
        onHelpClick = remember(monthMoneyFlow) {
            {
                // The sheet title is built from the month label, so it names the same month the
                // card shows.
                todayHelpSheet.value = UiCopy.Today.moneyInOutForMonth(monthMoneyFlow.monthLabel) to
                        "Money in counts paid work attributed to this month. Money out counts expenses dated this month. A quick snapshot — not a full profit-and-loss report."
            }
        }
    )
}

/**
 * The title row and its help button always show. The count line and the export button appear only
 * when unexportedCount is above 0.
 */
@Composable
private fun ColumnScope.QbExportContent(
    unexportedCount: Int,
    todayHelpSheet: MutableState<Pair<String, String>?>,
    qbExportStep: MutableState<OverviewQbExportStep>
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "QuickBooks",
                color = cobaltPrimary,
                fontSize = AppTextSizes.button,
                fontWeight = FontWeight.SemiBold
            )
            IconButton(
                onClick = remember {
                    {
                        todayHelpSheet.value = "QuickBooks" to
                                "This export shows everything new since your last successful QuickBooks share from Today."
                    }
                },
                modifier = Modifier.size(24.dp)
            ) {
                Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = "Help: QuickBooks", tint = cobaltPrimary)
            }
        }
        if (unexportedCount > 0) {
            Text(
                text = UiCopy.Today.qbNewTransactionsLine(unexportedCount),
                modifier = Modifier.padding(top = 2.dp),
                color = graphiteText,
                fontWeight = FontWeight.Bold
            )
            Button(
                onClick = remember {
                    {
                        // BASIC tier goes straight to the plain-file warning, and other tiers
                        // first choose between encrypted and plain. The lambda is remembered
                        // without keys, but userTier is read when the button is clicked, not when
                        // the lambda is created.
                        qbExportStep.value =
                            if (FeatureManager.userTier == UserTier.BASIC) {
                                OverviewQbExportStep.PlainUnencrypted
                            } else {
                                OverviewQbExportStep.ChooseFormat
                            }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = SolsaZaFilledPrimaryButtonColors()
            ) {
                Text(UiCopy.SettingsCopy.quickBooksExportLabel)
            }
        }
    }
}

// Content of the month money flow card: title with month label, help button,
// then one bar row each for money in and money out.
@Composable
private fun ColumnScope.MonthMoneyFlowCardContent(
    snapshot: OverviewHubEngine.MonthMoneyFlowSnapshot,
    formatCurrency: (Double) -> String,
    onHelpClick: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One label serves both as the merged accessibility text of the title row and, with Help:
        // in front, as the icon's description.
        val helpAccess = UiCopy.Today.moneyInOutForMonth(snapshot.monthLabel)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // mergeDescendants with an explicit description makes the two differently colored
            // texts one accessibility node that reads as the full label.
            Row(
                modifier =
                    Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = true) {
                            this.contentDescription = helpAccess
                        },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Money in/out for ",
                    color = cobaltPrimary,
                    fontSize = AppTextSizes.md,
                    fontWeight = FontWeight.Bold,
                    lineHeight = AppTextSizes.lineSubtitle,
                )
                Text(
                    snapshot.monthLabel,
                    color = safetyYellow,
                    fontSize = AppTextSizes.md,
                    fontWeight = FontWeight.Bold,
                    lineHeight = AppTextSizes.lineSubtitle,
                )
            }
            IconButton(
                onClick = { onHelpClick() },
                modifier = Modifier.size(24.dp),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                    contentDescription = "Help: $helpAccess",
                    modifier = Modifier.size(18.dp),
                    tint = cobaltPrimary,
                )
            }
        }
        // Both amounts are converted through amountAsDouble before formatting; no sign or clamping
        // is applied here.
        MoneyInOutBarRow(
            label = "Money in",
            amount = snapshot.moneyIn.amountAsDouble,
            formatCurrency = formatCurrency,
        )
        MoneyInOutBarRow(
            label = "Money out",
            amount = snapshot.moneyOut.amountAsDouble,
            formatCurrency = formatCurrency,
        )
    }
}

/**
 * The label sits at the start of the row and the formatted amount at the end. How negative or zero
 * amounts look depends only on formatCurrency.
 */
@Composable
private fun MoneyInOutBarRow(label: String, amount: Double, formatCurrency: (Double) -> String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = cobaltPrimary,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.Medium,
            lineHeight = AppTextSizes.lineSubtitle,
        )
        Text(
            text = formatCurrency(amount),
            color = safetyYellow,
            fontSize = AppTextSizes.sm,
            fontWeight = FontWeight.SemiBold,
            lineHeight = AppTextSizes.lineSubtitle,
        )
    }
}

/**
 * includeTopInset adds 2dp above the text. Every call on this screen uses the default.
 */
@Composable
private fun SectionTitle(text: String, includeTopInset: Boolean = true) {
    Text(
        text = text,
        modifier = if (includeTopInset) {
            Modifier.padding(top = 2.dp)
        } else {
            Modifier
        },
        color = cobaltPrimary,
        fontSize = AppTextSizes.md,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The title takes the remaining width through weight(1f), so the 32dp help button stays at the
 * end. onHelpClick comes last so a caller can pass includeTopInset by position and still name the
 * click.
 */
@Composable
private fun SectionTitleWithHelp(
    title: String,
    helpContentDescription: String,
    includeTopInset: Boolean = true,
    onHelpClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (includeTopInset) {
                    Modifier.padding(top = 2.dp)
                } else {
                    Modifier
                },
            ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = cobaltPrimary,
            fontSize = AppTextSizes.md,
            fontWeight = FontWeight.Bold,
        )
        IconButton(
            onClick = onHelpClick,
            modifier = Modifier.size(32.dp),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                contentDescription = helpContentDescription,
                modifier = Modifier.size(20.dp),
                tint = cobaltPrimary,
            )
        }
    }
}

@Composable
private fun EmptyLine(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 2.dp),
        color = textDim,
        fontSize = AppTextSizes.sm,
        lineHeight = AppTextSizes.lineSubtitle,
    )
}

/**
 * Unlike EmptyLine, this adds no padding of its own. The LazyColumn's 10dp spacing separates it
 * from the items around it.
 */
@Composable
private fun EmptyLineUnderSection(text: String) {
    Text(
        text,
        color = textDim,
        fontSize = AppTextSizes.sm,
        lineHeight = AppTextSizes.lineSubtitle,
    )
}

/**
 * Shows the status, the main line, optional time and subtitle lines and a next-step hint, then the
 * action buttons. When the hint is exactly Schedule, a Schedule button comes before Quote and
 * Client. A blank phone replaces the call button with a placeholder line.
 */
@Composable
private fun TodayJobCard(
    quote: Quote,
    line: String,
    phone: String,
    scheduledTimeLine: String? = null,
    subtitle: String? = null,
    quotePrimaryActionLabel: String = "Quote",
    calendarOnly: Boolean = false,
    onOpenClient: () -> Unit,
    onOpenQuote: () -> Unit,
    onSchedule: () -> Unit,
    onCall: () -> Unit,
) {
    val s = QuoteStatusRegistry.getQuoteStatus(quote)
    // The registry's color value is wrapped in Color and used to tint the STATUS text, not a
    // background.
    val statusBg = Color(QuoteStatusRegistry.getStatusColorHex(s))
    // Calendar-only cards show no next-step hint.
    val action = if (!calendarOnly) {
        val nextLogicalAction = QuoteLifecycleActionRegistry.getNextLogicalAction(quote)
        when {
            // A next action whose label is null falls back to the recommended action, which
            // differs from barLabelForQuote.
            nextLogicalAction != null -> nextLogicalAction.buttonLabel(quote) ?: QuoteStatusRegistry.getRecommendedAction(quote)
            else -> QuoteStatusRegistry.getRecommendedAction(quote)
        }
    } else {
        null
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardElevated),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, cardStroke),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("STATUS $s", color = statusBg, fontSize = AppTextSizes.xxs, fontWeight = FontWeight.Bold)
            Text(line, color = textPrimary, fontSize = AppTextSizes.md, fontWeight = FontWeight.Bold)
            scheduledTimeLine?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = textPrimary,
                    fontSize = AppTextSizes.body,
                    lineHeight = AppTextSizes.lineBody,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }
            // The subtitle gets 5dp of top padding when no time line comes before it, and 2dp when
            // one does.
            subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = textDim,
                    fontSize = AppTextSizes.sm,
                    lineHeight = AppTextSizes.lineSubtitle,
                    modifier = Modifier.padding(top = if (scheduledTimeLine.isNullOrBlank()) 5.dp else 2.dp),
                )
            }
            if (action != null) {
                Text(action, color = textDim, fontSize = AppTextSizes.sm, lineHeight = AppTextSizes.lineSubtitle)
            }
            // The button row gets 8dp of top padding when there is neither a hint nor a subtitle,
            // and 6dp otherwise. For example, a calendarOnly card with a blank subtitle gets 8dp.
            Row(
                modifier = Modifier.padding(top = if ((action == null || calendarOnly) && subtitle.isNullOrBlank()) 8.dp else 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The hint text is compared exactly, so any other label shows no Schedule button,
                // and the three buttons then split the width equally.
                if (action == "Schedule") {
                    OutlinedButton(onClick = onSchedule, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f)) {
                        Text("Schedule")
                    }
                }
                OutlinedButton(onClick = onOpenQuote, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f)) {
                    Text(quotePrimaryActionLabel)
                }
                OutlinedButton(onClick = onOpenClient, shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1f)) {
                    Text("Client")
                }
            }
            // A blank contact shows the no-phone placeholder in place of the call button.
            if (phone.isBlank()) {
                Text(AppGlossary.textOrPlaceholder(AppGlossary.NO_PHONE), color = textDim, fontSize = AppTextSizes.sm, lineHeight = AppTextSizes.lineSubtitle, modifier = Modifier.padding(top = 8.dp))
            } else {
                // The call button is half the card's width and is not weighted with the row above.
                OutlinedButton(
                    onClick = onCall,
                    shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth(0.5f).padding(top = 8.dp),
                ) {
                    Text("Phone")
                }
            }
        }
    }
}

/** One quote of a Today section as a [TodayJobCard]; [title], when given, replaces the client name as the main line. */
@Composable
private fun TodayPipelineQuoteRow(
    row: OverviewHubEngine.WaitingQuote,
    onOpenClient: (String) -> Unit,
    onOpenQuote: (String, String) -> Unit,
    onOpenSchedule: (String, String) -> Unit,
    emphasizeWaiting: Boolean,
    title: String? = null,
    showApprovedBadge: Boolean = false,
    clients: List<BusinessClient>,
    dialer: AppDialer,
) {
    // The phone comes from the client's contact. A missing client gives an empty string, which the
    // card shows as the no-phone placeholder.
    TodayJobCard(
        quote = row.quote,
        line = title ?: row.clientDisplayName,
        phone = clientById(clients, row.clientId)?.contact.orEmpty(),
        subtitle = when {
            // emphasizeWaiting takes precedence over showApprovedBadge when both are set. Draft
            // rows set neither, so they have no subtitle.
            emphasizeWaiting -> UiCopy.Today.waitingLine(row.quote.quoteId)
            showApprovedBadge -> UiCopy.Today.scheduleTheJobLine
            else -> null
        },
        onOpenClient = { onOpenClient(row.clientId) },
        onOpenQuote = { onOpenQuote(row.clientId, row.quote.quoteId) },
        onSchedule = { onOpenSchedule(row.clientId, row.quote.quoteId) },
        onCall = { clientById(clients, row.clientId)?.let { dialer.dial(it.contact) } },
    )
}

/** Clickable card row: [content] on top, [trailing] (a full-width action bar) under it. */
@Composable
private fun ElevatedTaskRow(
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The whole card is clickable with onClick, while the trailing bar carries its own click
    // handler.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = cardElevated),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, cardStroke),
    ) {
        // content is drawn first and trailing below it, 8dp apart, inside 12dp of padding.
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            content()
            trailing()
        }
    }
}
