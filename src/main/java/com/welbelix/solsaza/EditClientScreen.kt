/*
 * Adapts the shared client-editing screen to Android by building two platform callbacks and
 * passing them, along with every caller parameter, into the shared composable. One callback sends
 * SMS through a CommHubService, and the other unlocks private notes through a biometric prompt.
 * Services and lambdas are remembered against their inputs, so recompositions reuse the same
 * instances rather than rebuilding them.
 */
package com.welbelix.solsaza

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import com.solsaza.logic.BusinessClient
import com.solsaza.logic.billing.Quote
import com.solsaza.platform.android.biometric.BiometricService
import com.solsaza.ui.screens.EditClientScreen as SharedEditClientScreen

@Composable
fun EditClientScreen(
    client: BusinessClient,
    registryRevision: Int = 0,
    onBack: () -> Unit,
    onClientUpdated: () -> Unit,
    onQuoteAction: (BusinessClient, Quote?) -> Unit,
    onReturnToDashboard: () -> Unit,
    onOpenSchedule: () -> Unit = {}
) {
    val context = LocalContext.current
    // Keyed on the context, so a new CommHubService is created only when the context changes.
    val commHub = remember(context) { CommHubService(context) }
    // Biometric unlock is only available when hosted in a FragmentActivity
    val biometric = (context as? FragmentActivity)?.let { remember(it) { BiometricService(it) } }
    // Remembered against commHub, so the shared screen receives the same lambda instance across
    // recompositions.
    val onSendSms = remember(commHub) { { phone: String, body: String -> commHub.sendSms(phone, body) } }
    // This is null when the host is not a FragmentActivity, so the shared screen then gets no
    // unlock callback. Otherwise the caller's result handler is passed straight to authenticate as
    // onResult.
    val onBiometricUnlockNotes: (((Boolean) -> Unit) -> Unit)? =
        biometric?.let { bio ->
            remember(bio) {
                { callback: (Boolean) -> Unit ->
                    bio.authenticate(
                        title = "Unlock private notes",
                        subtitle = "Use fingerprint, face unlock, or your device PIN, pattern, or password",
                        onResult = callback
                    )
                }
            }
        }

    // Only onSendSms and onBiometricUnlockNotes are built here; all other arguments pass through
    // unchanged.
    SharedEditClientScreen(
        client = client,
        registryRevision = registryRevision,
        onBack = onBack,
        onClientUpdated = onClientUpdated,
        onQuoteAction = onQuoteAction,
        onReturnToDashboard = onReturnToDashboard,
        onOpenSchedule = onOpenSchedule,
        onSendSms = onSendSms,
        onBiometricUnlockNotes = onBiometricUnlockNotes
    )
}
