/*
 * Shows a scrolling in-memory log above a card of action buttons, where each button either
 * navigates or appends lines to that log. Self-check and stress export are launched in the
 * composition's coroutine scope, do their work on a background dispatcher and report back through
 * a logging callback that updates the remembered log state. Both stop with a single log line when
 * ClientManager has no registry manager. The stress export button is shown only for debug builds.
 */
package com.solsaza.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.solsaza.logic.ClientManager
import com.solsaza.logic.ExpenseRegistry
import com.solsaza.logic.core.SystemDiagnosticEngine
import com.solsaza.logic.export.StressExportArtifacts
import com.solsaza.registry.RegistryBackedInternalSettings
import com.solsaza.ui.AppTheme
import com.solsaza.ui.ThemeManager
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.LocalEnv
import com.solsaza.ui.groupedSurface
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cardElevated
import com.solsaza.ui.electricCyan
import com.solsaza.ui.titaniumBase
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.theme.AppTextSizes
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DiagnosticScreen(
    expenseRegistry: ExpenseRegistry,
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onOpenSystemMap: () -> Unit,
    onStressExportLogged: (String) -> Unit = {}
) {
    val platform = LocalEnv.current
    val scope = rememberCoroutineScope()
    
    // The log lives in remembered state, so it survives recomposition but restarts from these two
    // seed lines whenever the screen re-enters composition.
    var terminalLogs by remember { mutableStateOf(listOf("Ready.", "Troubleshooting mode is on.")) }
    // Each entry gets a "> " prefix and the list is cut to the newest 100, so adding a 101st line
    // drops the oldest; reassigning the state is what makes the LazyColumn recompose.
    fun addLog(msg: String) { terminalLogs = (terminalLogs + "> $msg").takeLast(100) }

    val terminalBg = groupedSurface
    val terminalBorder = cardStroke
    // The colour is picked from the current theme at composition time: bright green on
    // CARBON_DARK, dark green on every other theme.
    val terminalText =
        if (ThemeManager.currentTheme == AppTheme.CARBON_DARK) Color(0xFF4ADE80) else Color(0xFF166534)

    Scaffold(
        topBar = { StandardPageTopBar("Troubleshooting", onReturnToDashboard, onBack) }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().background(titaniumBase).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives the log box whatever height the actions card leaves free, so the
            // card keeps its natural size and the log scrolls inside the remainder.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .border(1.dp, terminalBorder, RoundedCornerShape(8.dp))
                    .background(terminalBg, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Lines are drawn oldest first in list order, with no key, so items are
                    // tracked by position.
                    items(terminalLogs) { line ->
                        Text(line, style = AppTextSizes.smallMonoBody.copy(color = terminalText, lineHeight = 14.sp))
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = cardElevated),
                border = BorderStroke(1.dp, electricCyan.copy(alpha = 0.3f))
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    Text("Actions", color = electricCyan, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold)
                    DiagnosticButton("Run self-check", Icons.Default.Science) {
                        // The coroutine belongs to rememberCoroutineScope, so a self-check still
                        // running is cancelled when the screen leaves composition.
                        scope.launch { runSelfCheck { addLog(it) } }
                    }
                    DiagnosticButton("View app map", Icons.Default.AccountTree, onOpenSystemMap)
                    DiagnosticButton("Log security check details", Icons.Default.Lock) {
                        // Each reported risk becomes its own log line, and the fallback line below
                        // is added only when the list is empty.
                        platform.activeRuntimeSecurityRiskMessages().forEach { addLog(it) }
                        if (platform.activeRuntimeSecurityRiskMessages().isEmpty()) {
                            addLog("No runtime security risks reported for this host.")
                        }
                    }
                    // The stress export action exists only when the build reports debug; in other
                    // builds the card shows three buttons.
                    if (platform.appBuild.debug) {
                        DiagnosticButton("Export all samples (stress data)", Icons.Default.FolderZip) {
                            // The export reports through two channels: the screen's log and the
                            // caller-supplied onStressExportLogged, which defaults to doing
                            // nothing.
                            scope.launch { exportStressSamples(onStressExportLogged, { addLog(it) }, expenseRegistry) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun DiagnosticButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    // Every action button has a fixed 48dp height and uses the shared filled primary colours, so
    // the buttons line up at the same size.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(4.dp), colors = SolsaZaFilledPrimaryButtonColors()) {
        // SpaceBetween pins the label to the left edge and the icon to the right edge of the
        // full-width row.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(text, color = solsaZaStandardBrandWhite, fontSize = AppTextSizes.button, fontWeight = FontWeight.SemiBold, letterSpacing = 0.15.sp)
            Icon(icon, null, Modifier.size(18.dp), tint = solsaZaStandardBrandWhite)
        }
    }
}

/** Runs the registry, storage and data checks off the main thread and logs one line per check. */
private suspend fun runSelfCheck(log: (String) -> Unit) {
    // The safe call yields null when either the registry manager or its file registry is missing,
    // and both cases take the same skip path.
    val fileRegistry = ClientManager.registryManager?.fileRegistry
    if (fileRegistry == null) {
        log("Self-check skipped: registry not initialized.")
        return
    }
    // Diagnostics run on the IO dispatcher, and the results are logged after withContext returns,
    // back on the caller's context, so log updates happen outside the IO block; a result prints
    // as, for example, "Storage: FAIL — message".
    withContext(Dispatchers.IO) { SystemDiagnosticEngine.runFullDiagnostics(fileRegistry) }
        .forEach { log("${it.label}: ${if (it.isOk) "OK" else "FAIL"} — ${it.message}") }
}

/**
 * Builds every export artifact in memory from the current data (nothing is written here) and
 * reports the counts to both the log and [onLogged].
 */
private suspend fun exportStressSamples(
    onLogged: (String) -> Unit,
    log: (String) -> Unit,
    expenseRegistry: ExpenseRegistry,
) {
    // Without a registry manager nothing can be generated, so only the log gets a line and
    // onLogged is not called.
    val rm = ClientManager.registryManager
    if (rm == null) {
        log("No registry manager.")
        return
    }
    // Generation runs on the Default dispatcher with the current calendar year from
    // LocalDate.now(), so the same data built in a different year passes a different year value.
    val bundle = withContext(Dispatchers.Default) {
        StressExportArtifacts.generate(rm, RegistryBackedInternalSettings(rm), expenseRegistry, LocalDate.now().year)
    }
    // The counts come from the generated bundle, and the same message goes to the local log first
    // and then to onLogged.
    val msg = "Samples built: ${bundle.clientCount} clients, ${bundle.quoteCount} quotes, ${bundle.expenseCount} expenses"
    log(msg)
    onLogged(msg)
}
