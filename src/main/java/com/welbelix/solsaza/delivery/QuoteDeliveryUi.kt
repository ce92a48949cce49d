/*
 * Builds error sinks for delivery failures: a silent one that drops errors, and one that shows an
 * AlertDialog on the nearest Activity.
 */
package com.welbelix.solsaza.delivery

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AlertDialog
import com.welbelix.solsaza.SolsaZaApp

object QuoteDeliveryUi {
    /**
     * This sink ignores both title and message.
     */
    val silent: QuoteDeliveryErrorSink = QuoteDeliveryErrorSink { _, _ -> }

    fun androidErrorSink(context: Context): QuoteDeliveryErrorSink =
        QuoteDeliveryErrorSink { title, message ->
            val host = findHostActivity(context) ?: return@QuoteDeliveryErrorSink
            // With no host Activity, or a host that is finishing, the error is dropped instead of
            // being shown on a closing window.
            if (host.isFinishing) return@QuoteDeliveryErrorSink
            AlertDialog.Builder(host)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }

    /**
     * Returns the first Activity in the wrapper chain without checking its liveness, and falls
     * back to the resumed main activity only when no Activity is found.
     */
    private fun findHostActivity(ctx: Context): Activity? {
        var c: Context? = ctx
        while (c != null) {
            if (c is Activity) return c
            c = (c as? ContextWrapper)?.baseContext
        }
        return (ctx.applicationContext as? SolsaZaApp)?.resumedMainActivity()
    }
}
