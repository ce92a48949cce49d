/*
 * Shows a troubleshooting screen with a terminal-style log panel above a card of action buttons.
 * Every action writes its output through addLog into one remembered MutableState list, so the log
 * panel recomposes whenever a line is appended. The self-check and sample-export actions run as
 * coroutines that do their heavy work on Dispatchers.IO and log afterwards on the launching scope.
 * The security-details action logs synchronously inside the click handler, and the app-map action
 * only forwards to the caller's navigation callback.
 */
package com.welbelix.solsaza

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbelix.solsaza.debug.StressExportSampleBundle
import com.welbelix.solsaza.security.RuntimeSecurityChecks
import com.welbelix.solsaza.ui.cardElevated
import com.welbelix.solsaza.ui.cardStroke
import com.welbelix.solsaza.ui.electricCyan
import com.welbelix.solsaza.ui.groupedSurface
import com.welbelix.solsaza.ui.titaniumBase
import com.solsaza.ui.AppTheme
import com.solsaza.ui.SolsaZaFilledPrimaryButtonColors
import com.solsaza.ui.StandardPageTopBar
import com.solsaza.ui.ThemeManager
import com.solsaza.ui.solsaZaStandardBrandWhite
import com.solsaza.ui.theme.AppTextSizes
import com.solsaza.logic.ClientManager
import com.solsaza.logic.core.SystemDiagnosticEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the log state itself and takes only navigation callbacks, so the log starts over each time
 * the screen enters composition.
 */
@Composable
fun DiagnosticScreen(
    onBack: () -> Unit,
    onReturnToDashboard: () -> Unit,
    onOpenSystemMap: () -> Unit
) {
    val context = LocalContext.current
    // The scope is tied to this composition, so a self-check or export still running is cancelled
    // when the screen leaves and logs nothing further.
    val scope = rememberCoroutineScope()
    // Plain remember keeps the log across recompositions but not across configuration changes.
    // These two seed lines skip addLog, so they carry no "> " prefix.
    val terminalLogs = remember { mutableStateOf(listOf("Ready.", "Troubleshooting mode is on.")) }

    val terminalBg = groupedSurface
    val terminalBorder = cardStroke
    // The theme is read during composition, so the text colour follows whichever theme is active
    // when the screen recomposes.
    val terminalText = if (ThemeManager.currentTheme == AppTheme.CARBON_DARK) Color(0xFF4ADE80) else Color(0xFF166534)

    Scaffold(
        topBar = {
            StandardPageTopBar(
                title = "Troubleshooting",
                onReturnToDashboard = onReturnToDashboard,
                onBack = onBack
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().background(titaniumBase).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // weight(1f) gives the log panel all the height the action card leaves free, so the
            // card stays fully visible and long logs scroll inside the LazyColumn.
            Box(modifier = Modifier.weight(1f).fillMaxWidth().border(1.dp, terminalBorder, RoundedCornerShape(8.dp)).background(terminalBg, RoundedCornerShape(8.dp)).padding(8.dp)) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // addLog always assigns a new list, so this items block receives the whole
                    // updated list on each append.
                    items(terminalLogs.value) { line -> Text(line, color = terminalText) }
                }
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = cardElevated), border = BorderStroke(1.dp, electricCyan.copy(alpha = 0.3f))) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Actions", fontWeight = FontWeight.SemiBold, fontSize = AppTextSizes.button, color = electricCyan)

                    DiagnosticButton(
                        text = "Run self-check",
                        onClick = {
                            scope.launch {
                                // Launching keeps the click handler non-blocking. Each click
                                // starts its own check, so repeated taps run checks side by side
                                // and their lines can interleave.
                                runSelfCheck(terminalLogs)
                            }
                        },
                        icon = Icons.Default.Science
                    )
                    DiagnosticButton(
                        text = "View app map",
                        onClick = onOpenSystemMap,
                        icon = Icons.Default.AccountTree
                    )
                    // Runs on the main thread within the click, adding one log line per string
                    // returned.
                    DiagnosticButton(
                        text = "Log security check details",
                        onClick = {
                            RuntimeSecurityChecks.diagnosticLines(context).forEach { line -> addLog(terminalLogs, line) }
                        },
                        icon = Icons.Default.Lock
                    )
                    // The export button appears only when both build flags are true. In any other
                    // build, this screen offers no way to reach exportStressSamples.
                    if (BuildConfig.DEBUG && BuildConfig.ENABLE_STRESS_FIXTURES) {
                        DiagnosticButton(
                            text = "Export all samples (stress data)",
                            onClick = {
                                scope.launch { exportStressSamples(terminalLogs, context) }
                            },
                            icon = Icons.Default.FolderZip
                        )
                    }
                }
            }
        }
    }
}

// Appends a prefixed line and keeps only the most recent 100 lines.
private fun addLog(terminalLogs: MutableState<List<String>>, msg: String) {
    // Example: with 100 lines present, appending makes 101, and takeLast drops the oldest. The two
    // seed lines are gone after 99 appends.
    terminalLogs.value = (terminalLogs.value + "> $msg").takeLast(100)
}

// Runs the registry, storage and data checks off the main thread and logs one line per check.
private suspend fun runSelfCheck(terminalLogs: MutableState<List<String>>) {
    // If registryManager is null, the safe call also yields null, so an uninitialised manager
    // takes the same skip path as a missing registry.
    val fileRegistry = ClientManager.registryManager?.fileRegistry
    if (fileRegistry == null) {
        addLog(terminalLogs, "Self-check skipped: registry not initialized.")
        return
    }
    // forEach runs only after the IO block returns the full result list, back on the launching
    // scope, so the state writes happen off the IO threads. A line reads, for example, "label:
    // FAIL — message".
    withContext(Dispatchers.IO) { SystemDiagnosticEngine.runFullDiagnostics(fileRegistry) }
        .forEach { addLog(terminalLogs, "${it.label}: ${if (it.isOk) "OK" else "FAIL"} — ${it.message}") }
}

// Writes the sample bundle on the IO dispatcher, then logs the file count, folder and any errors.
private suspend fun exportStressSamples(terminalLogs: MutableState<List<String>>, context: Context) {
    val r = withContext(Dispatchers.IO) { StressExportSampleBundle.exportAll(context) }
    // The summary line is logged first, followed by one separate line for each error string.
    addLog(terminalLogs, "Samples: ${r.fileCount} files in ${r.outputDir.absolutePath}")
    r.errors.forEach { addLog(terminalLogs, it) }
}

/**
 * Gives every diagnostic action the same 48dp full-width primary button, with white text and icon.
 */
@Composable
fun DiagnosticButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(4.dp),
        colors = SolsaZaFilledPrimaryButtonColors()
    ) {
        // SpaceBetween keeps the label at the start and the icon at the end, whatever the label's
        // length.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(text, fontWeight = FontWeight.SemiBold, fontSize = AppTextSizes.button, letterSpacing = 0.15.sp, color = solsaZaStandardBrandWhite)
            // The null content description marks the icon as decorative, so only the label text
            // names the action.
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = solsaZaStandardBrandWhite)
        }
    }
}
