package com.welbelix.solsaza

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welbelix.solsaza.ui.ExportFormatChoiceDialog
import com.welbelix.solsaza.ui.UnencryptedExportWarningDialog
import com.welbelix.solsaza.ui.security.SecureWindowEffect
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.OverviewHubEngine
import com.solsaza.logic.QuoteLifecycleActionRegistry
import com.solsaza.logic.QuoteStatusRegistry
import com.solsaza.logic.UtilityRegistry
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.export.IncrementalExportEngine
import com.solsaza.registry.RegistryBackedInternalSettings
import com.solsaza.ui.SolsaZaHelpSheetHost
import com.solsaza.ui.ProfessionalBackground
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.buttonLabel

private fun androidx.compose.runtime.MutableLongState.readLastExportTimestamp(): Long = longValue

private fun androidx.compose.runtime.MutableLongState.writeLastExportTimestamp(value: Long) {
  longValue = value
}

private fun MutableState<Pair<String, String>?>.readTodayHelpSheet(): Pair<String, String>? = value

private fun MutableState<Pair<String, String>?>.writeTodayHelpSheet(value: Pair<String, String>?) {
  this.value = value
}

private fun MutableState<OverviewQbExportStep>.readQbExportStep(): OverviewQbExportStep = value

private fun MutableState<OverviewQbExportStep>.writeQbExportStep(value: OverviewQbExportStep) {
  this.value = value
}

/**
 * The lifecycle registry's next action takes precedence. The status registry's recommended action
 * is used only when there is no next action.
 */
private fun barLabelForQuote(quote: Quote): String {
  val next = QuoteLifecycleActionRegistry.getNextLogicalAction(quote)
  return if (next != null) {
    next.buttonLabel(quote)
  } else {
    QuoteStatusRegistry.getRecommendedAction(quote)
  }
}

/**
 * Returns null when no client has this id. If ids repeat, the first match in list order wins.
 */
private fun clientById(
  clients: List<BusinessClient>,
  clientId: String,
): BusinessClient? = clients.find { it.id == clientId }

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

@Composable
private fun OverviewContent(
  settings: RegistryBackedInternalSettings?,
  context: Context,
  unexportedData: IncrementalExportEngine.ExportData,
  lastExportTimestamp: MutableLongState,
  qbExportStep: MutableState<OverviewQbExportStep>,
  todayHelpSheet: MutableState<Pair<String, String>?>,
  assistedModeEnabled: Boolean,
  todayActionAnchor: TodayActionAnchor,
  onOpenQuote: (Quote, String) -> Unit,
  monthMoneyFlow: OverviewHubEngine.MonthMoneyFlowSnapshot,
  util: UtilityRegistry,
  unexportedCount: Int,
  taskSectionOrder: List<TodayTaskSection>,
  draftEstimates: List<Quote>,
  clients: List<BusinessClient>,
  onOpenClient: (String) -> Unit,
  onOpenSchedule: (String, String?) -> Unit,
  dialer: AppDialer,
  waiting: List<Quote>,
  approvedSchedule: List<Quote>,
  jobs: List<Quote>,
  padding: PaddingValues,
) {
  // While the export flow is at any step other than None, SecureWindowEffect stays in composition.
  // Setting the step back to None removes it, so it covers both the format dialog and the
  // unencrypted warning.
  if (qbExportStep.readQbExportStep() != OverviewQbExportStep.None) {
    SecureWindowEffect()
  }
  // The host receives whatever pair is currently stored. Dismissing writes null, and the info
  // button in the top bar overwrites it again.
  SolsaZaHelpSheetHost(
    todayHelpSheet.readTodayHelpSheet(),
    onDismiss = { todayHelpSheet.writeTodayHelpSheet(null) },
  )
  // Both export dialogs need settings for their export calls. With null settings neither dialog is
  // composed, whatever the step holds.
  if (settings != null && qbExportStep.readQbExportStep() == OverviewQbExportStep.ChooseFormat) {
    ExportFormatChoiceDialog(
      onDismiss = { qbExportStep.writeQbExportStep(OverviewQbExportStep.None) },
      onEncrypted = {
        runQbExport(
          settings = settings,
          context = context,
          unexportedData = unexportedData,
          qbExportStep = qbExportStep,
          lastExportTimestamp = lastExportTimestamp,
        )
      },
      onUnencryptedWarning = {
        qbExportStep.writeQbExportStep(OverviewQbExportStep.PlainUnencrypted)
      },
    )
  }
  // This step is reached only through onUnencryptedWarning above. ChooseFormat and
  // PlainUnencrypted exclude each other, so at most one export dialog shows at a time. Dismissing
  // either one returns the flow to None.
  if (settings != null && qbExportStep.readQbExportStep() == OverviewQbExportStep.PlainUnencrypted) {
    UnencryptedExportWarningDialog(
      onConfirm = {
        runPlainUnencryptedExport(
          unexportedData = unexportedData,
          settings = settings,
          context = context,
          qbExportStep = qbExportStep,
          lastExportTimestamp = lastExportTimestamp,
        )
      },
      onDismiss = { qbExportStep.writeQbExportStep(OverviewQbExportStep.None) },
    )
  }
  ProfessionalBackground {
    // The padding calls stack. The scaffold padding is applied first, then 12dp is added on each
    // side, so with a 0dp scaffold inset the rows sit 12dp from each edge.
    LazyColumn(
      modifier =
        Modifier
          .fillMaxSize()
          .padding(padding)
          .padding(horizontal = 12.dp),
      contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Passing this column's scope lets the sections add their items straight into this single
      // LazyColumn, in taskSectionOrder.
      overviewSections(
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
        lazyListScope = this,
      )
    }
  }
}
