/*
 * Finds an Activity that is alive enough to launch print, share and export UI, and falls back to
 * the plain context when none qualifies.
 */
package com.welbelix.solsaza.delivery

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.welbelix.solsaza.SolsaZaApp
import com.welbelix.solsaza.platform.isAliveForExternalLaunch

internal object QuoteDeliveryActivityHost {
    /**
     * The search order is the context itself, then the app's resumed main activity, then each
     * Activity found by unwrapping ContextWrapper layers; only a candidate passing
     * isAliveForExternalLaunch is returned.
     */
    fun composeActivity(context: Context): Activity? {
        if (context is Activity && context.isAliveForExternalLaunch()) return context
        (context.applicationContext as? SolsaZaApp)?.resumedMainActivity()?.let { main ->
            if (main.isAliveForExternalLaunch()) return main
        }
        var walk: Context? = context
        // The loop ends at the first context that is not a wrapper, so the search terminates.
        while (walk is ContextWrapper) {
            if (walk is Activity && walk.isAliveForExternalLaunch()) return walk
            walk = walk.baseContext
        }
        return null
    }
}

/** UI surface for print/share intents and WebView PDF export. */
internal fun Context.quoteDeliveryHostContext(): Context =
    QuoteDeliveryActivityHost.composeActivity(this) ?: this
