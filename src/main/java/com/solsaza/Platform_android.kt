/*
 * Android helpers for timestamps, toasts and feedback email; when a step fails, they fall back to
 * logging under the shared system tag.
 */
package com.solsaza

import android.util.Log
import com.solsaza.core.AndroidPlatform
import com.solsaza.core.BrandConfig
import com.solsaza.core.getPlatformContext
import com.solsaza.intent.launchEmailCompose
import com.solsaza.logic.UserFacingMessages
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun platform(): String = "Android"

/**
 * Produces a sortable 15-character stamp, year first; Locale.US keeps Western digits on any
 * device.
 */
fun getCurrentTimestamp(): String =
    SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

fun showToast(message: String) {
    // Any Throwable raised while showing the toast is logged and dropped, never rethrown.
    try {
        getPlatformContext().showToast(message, false)
    } catch (t: Throwable) {
        Log.w(BrandConfig.SYSTEM_TAG, "Toast skipped: ${t.message}")
    }
}

fun openEmailClient(recipient: String, subject: String, body: String) {
    val launched = launchEmailCompose(
        context = AndroidPlatform.context,
        recipient = recipient,
        subject = subject,
        body = body,
        chooserTitle = "Send beta feedback",
    )
    // Past this point, no email app accepted the intent, so the user is told.
    if (launched) return

    showToast(UserFacingMessages.noAppToOpen("Email Client"))
    Log.w(BrandConfig.SYSTEM_TAG, "Email compose could not be started for feedback")
}
