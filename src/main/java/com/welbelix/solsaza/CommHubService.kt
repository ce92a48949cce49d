/*
 * Hands phone calls, SMS and email off to other apps from whatever Context it is given. Each
 * action first looks up a host Activity through activityForExternalIntents, which prefers a
 * MainActivity. Calls go through MainActivity's permission gate or else open the dialer. SMS is
 * sent to the default messaging app. Email tries five intent builders in a fixed order until one
 * of them launches through a chooser. Errors appear as an alert only when a live host activity
 * exists, and the host is looked up again on every action rather than cached.
 */
package com.welbelix.solsaza

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import androidx.appcompat.app.AlertDialog
import com.welbelix.solsaza.delivery.OutboundCommBcc
import com.welbelix.solsaza.platform.isAliveForExternalLaunch
import com.solsaza.intent.buildMailtoExtrasSendToIntent
import com.solsaza.intent.buildMailtoQueryRecipientsIntent
import com.solsaza.intent.buildMailtoSendToIntent
import com.solsaza.intent.buildRfc822SendIntent
import com.solsaza.intent.buildSendToWithCopyExtrasIntent
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileManager

class CommHubService(private val context: Context) {

    /**
     * The message is dropped silently when there is no host activity or the host is finishing, so
     * callers cannot rely on the user seeing it.
     */
    private fun showError(message: String) {
        val activity = activityForExternalIntents()
        if (activity != null && !activity.isFinishing) {
            AlertDialog.Builder(activity)
                .setTitle("Note")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Places a call: with a [MainActivity] host the request goes through its call permission gate,
     * otherwise the dialer UI ([Intent.ACTION_DIAL]) is opened.
     */
    fun callClientDirectly(phoneNumber: String) {
        // Only the digits are kept for the tel: and smsto: URIs, and input that leaves no digits
        // stops here.
        val digits = PhoneNumberFormat.digitsOnly(phoneNumber)
        if (digits.isEmpty()) {
            showError("No phone number available")
            return
        }
        val activity = activityForExternalIntents()
        if (activity is MainActivity) {
            activity.callPhonePermissionGate.requestDirectCall(digits)
        } else {
            // With no host the dialer is started from the plain context, which needs NEW_TASK.
            // With a host that is not MainActivity, it is started from that activity.
            if (activity == null) {
                openDialerHandoff(digits, newTask = true)
            } else {
                openDialerHandoff(digits, finishingActivity = activity)
            }
        }
    }

    /** Alias for [callClientDirectly]. */
    fun dialClient(phoneNumber: String) {
        callClientDirectly(phoneNumber)
    }

    private fun openDialerHandoff(
        digits: String,
        finishingActivity: Activity? = null,
        newTask: Boolean = false
    ) {
        val dialIntent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:$digits")
        }
        if (newTask) {
            dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            if (finishingActivity != null) {
                finishingActivity.startActivity(dialIntent)
            } else {
                context.startActivity(dialIntent)
            }
        } catch (_: Exception) {
            showError("No phone app found.")
        }
    }

    /**
     * Hands the composed body to the device’s **default** messaging app (`smsto:` + `sms_body` / `body`).
     * Does not send SMS from inside the app; the user sends it from the messaging app.
     */
    fun sendSms(phoneNumber: String, body: String) {
        val digits = PhoneNumberFormat.digitsOnly(phoneNumber)
        if (digits.isEmpty()) {
            showError("No phone number available")
            return
        }
        // The recipient part of the URI comes from OutboundCommBcc.smsRecipientUri applied to the
        // digits, not from the raw digits alone.
        val smstoUri = Uri.parse("smsto:" + OutboundCommBcc.smsRecipientUri(digits))
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = smstoUri
            // The same body goes under both extra keys.
            putExtra("sms_body", body)
            putExtra("body", body)
            val defaultSms = Telephony.Sms.getDefaultSmsPackage(context)
            // With no default SMS package the intent stays implicit, so any matching app may
            // resolve it.
            if (defaultSms != null) {
                setPackage(defaultSms)
            }
        }
        val host = activityForExternalIntents()
        if (host is MainActivity) {
            // With a MainActivity host it tries a result launch, then a plain start, then shows an
            // alert. It returns early either way, so NEW_TASK is never added on this path.
            try {
                host.launchSmsComposeForResult(intent)
            } catch (_: Exception) {
                try {
                    host.startActivity(intent)
                } catch (_: Exception) {
                    showError("No SMS App found.")
                }
            }
            return
        }
        // A host that is not MainActivity is not used here; the start goes through the context
        // with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            showError("No SMS App found.")
        }
    }

    fun emailClient(emailAddress: String, subject: String? = null, body: String = ""): Boolean {
        val normalized = emailAddress.trim()
        // A blank address is allowed through and passed on to the builders; only a non-blank
        // invalid address is rejected.
        if (normalized.isNotEmpty() && !EmailValidation.isValid(normalized)) {
            showError("Invalid email address")
            return false
        }
        // For example, businessName "North Yard" gives "Quote from North Yard", and a blank name
        // gives "Business Quote". An explicit subject, even an empty one, is used as is.
        val finalSubject = subject ?: (
            ProfileManager.profile.businessName.let { if (it.isNotBlank()) "Quote from $it" else "Business Quote" }
        )
        val copy = OutboundCommBcc.resolveCopyEmail()
        // Tried in this order until one of them launches.
        val candidates = listOf(
            buildMailtoQueryRecipientsIntent(normalized, finalSubject, body, copy),
            buildSendToWithCopyExtrasIntent(normalized, finalSubject, body, copy),
            buildRfc822SendIntent(normalized, finalSubject, body, copy),
            buildMailtoSendToIntent(normalized, finalSubject, body, copy),
            buildMailtoExtrasSendToIntent(normalized, finalSubject, body, copy),
        )
        // Candidates that fail return false quietly, and a single alert is shown only after all
        // five have failed.
        for (intent in candidates) {
            if (launchEmailIntent(intent, "Email Client")) return true
        }
        showError("No Email Client found on device.")
        return false
    }

    private fun launchEmailIntent(intent: Intent, targetName: String): Boolean {
        val host = activityForExternalIntents()
        // The intent is copied so that flag changes do not touch the candidate built by the
        // caller.
        val launchIntent = Intent(intent)
        if (host == null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            // A host that cannot launch makes this candidate fail without an alert, and the caller
            // moves on to the next one.
            if (!host.isAliveForExternalLaunch()) return false
            // Launched from a live activity, so no new task is needed.
            launchIntent.flags = launchIntent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
        }
        // The chooser is a separate intent, so when there is no host it needs NEW_TASK as well.
        val chooser = Intent.createChooser(launchIntent, targetName)
        if (host == null) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            when (host) {
                is MainActivity -> host.launchExternalComposeForResult(chooser)
                null -> context.startActivity(chooser)
                else -> host.startActivity(chooser)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Unlike launchEmailIntent, this adds flags to the caller's intent in place, uses no chooser
     * and shows its own alert on failure.
     */
    private fun executeIntent(intent: Intent, targetName: String): Boolean {
        val starter = activityForExternalIntents()
        // Without an activity host the start needs NEW_TASK.
        if (starter == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            (starter ?: context).startActivity(intent)
            true
        } catch (_: Exception) {
            showError("No $targetName found on device.")
            false
        }
    }

    /** Walks [ctx] until an [Activity] is found (handles [ContextWrapper]). */
    private fun findHostActivity(ctx: Context): Activity? {
        // Unwraps baseContext until it reaches an Activity or a context that is not a
        // ContextWrapper.
        var c: Context? = ctx
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /**
     * The order of preference is: the context itself as a MainActivity, then a wrapped
     * MainActivity, then the app's resumed MainActivity, then any wrapped Activity, and finally
     * null.
     */
    private fun activityForExternalIntents(): Activity? {
        (context as? MainActivity)?.let { return it }
        (findHostActivity(context) as? MainActivity)?.let { return it }
        (context.applicationContext as? SolsaZaApp)?.resumedMainActivity()?.let { return it }
        return findHostActivity(context)
    }
}
