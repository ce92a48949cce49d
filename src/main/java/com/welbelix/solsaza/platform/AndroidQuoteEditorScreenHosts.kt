/*
 * Builds the Android implementation of QuoteEditorScreenHosts, the bundle a composable quote
 * editor uses to reach platform features: window security, soft-keyboard behaviour, back handling,
 * PDF creation, printing, email delivery, SMS and payment-chase handoffs. Each host is a lambda
 * that captures the composition's context, activity or configuration and passes its arguments to
 * an Android helper. The three email hosts pick their launch context in the same order: the
 * composition's activity if it passes isAliveForExternalLaunch, otherwise
 * QuoteDeliveryActivityHost.composeActivity for the context, otherwise the plain context.
 */
package com.welbelix.solsaza.platform

import android.content.res.Configuration
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.welbelix.solsaza.CommHubService
import com.welbelix.solsaza.ar.ArChaseHandoff
import com.welbelix.solsaza.delivery.QuoteDeliveryActivityHost
import com.welbelix.solsaza.deliverBillingQuoteByEmail
import com.welbelix.solsaza.deliverInvoiceByEmail
import com.welbelix.solsaza.deliverReceiptByEmail
import com.welbelix.solsaza.printQuoteOrInvoiceDocument
import com.solsaza.logic.ClientManager
import com.solsaza.logic.PdfService
import com.solsaza.ui.screens.QuoteEditorScreenHosts

/**
 * Call this only from composition, because it reads composition locals. It returns the same
 * instance until one of the remember keys changes, so callers can hold it across recompositions.
 */
@Composable
fun rememberAndroidQuoteEditorScreenHosts(): QuoteEditorScreenHosts {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val configuration = LocalConfiguration.current
    // Keyed on context, activity and configuration because the lambdas capture them.
    // isLandscape then reads the current orientation after a rotation.
    return remember(context, activity, configuration) {
        // PdfService and CommHubService are not held here; a new one is built on every call of
        // their lambdas.
        QuoteEditorScreenHosts(
            secureWindow = secureWindowEffectAndroid,
            // While the editor is shown, stop the window from resizing for the soft keyboard;
            // the previous soft-input mode is restored on dispose.
            softInputNothingEffect = {
                DisposableEffect(Unit) {
                    // The window is found only when the composition context is itself a
                    // ComponentActivity. A wrapped context gives null, and the effect then changes
                    // nothing.
                    val window = (context as? ComponentActivity)?.window
                    if (window != null) {
                        // The full previous mode is saved before the change, so dispose restores
                        // it exactly, state bits included.
                        val previous = window.attributes.softInputMode
                        // Only the adjust bits are cleared and replaced, and the other soft-input
                        // bits are kept. For example, ADJUST_RESIZE with STATE_HIDDEN becomes
                        // ADJUST_NOTHING with STATE_HIDDEN.
                        window.setSoftInputMode(
                            (previous and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        )
                        onDispose { window.setSoftInputMode(previous) }
                    } else {
                        // DisposableEffect must end with onDispose, so the null-window path
                        // registers an empty one.
                        onDispose { }
                    }
                }
            },
            createPdfService = { PdfService(context) },
            systemBackHandler = backHandlerAndroid,
            jobPhotoStrip = { client, quoteId, onAttach -> com.welbelix.solsaza.ui.QuoteJobPhotosStrip(client, quoteId, onAttach) },
            isLandscape = { configuration.orientation == Configuration.ORIENTATION_LANDSCAPE },
            printQuoteOrInvoice = { quote, client, label, kind ->
                printQuoteOrInvoiceDocument(context, quote, client, label, kind)
            },
            deliverBillingQuoteByEmail = { quote, client, to, subject, docLabel ->
                val hostContext = (activity?.takeIf { it.isAliveForExternalLaunch() }
                    ?: QuoteDeliveryActivityHost.composeActivity(context))
                    ?: context
                deliverBillingQuoteByEmail(hostContext, quote, client, to, subject, docLabel)
            },
            deliverInvoiceByEmail = { quote, client, to, docLabel ->
                val hostContext = (activity?.takeIf { it.isAliveForExternalLaunch() }
                    ?: QuoteDeliveryActivityHost.composeActivity(context))
                    ?: context
                deliverInvoiceByEmail(hostContext, quote, client, to, docLabel)
            },
            deliverReceiptByEmail = { quote, client, to, docLabel ->
                val hostContext = (activity?.takeIf { it.isAliveForExternalLaunch() }
                    ?: QuoteDeliveryActivityHost.composeActivity(context))
                    ?: context
                deliverReceiptByEmail(hostContext, quote, client, to, docLabel)
            },
            sendSms = { to, body ->
                CommHubService(context).sendSms(to, body)
            },
            arChasePaymentSms = { quote, client -> ArChaseHandoff.sendSms(context, quote, client) },
            arChasePaymentEmail = { quote, client -> ArChaseHandoff.sendEmail(context, quote, client) }
        )
    }
}
