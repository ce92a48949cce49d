/*
 * Opens an email compose screen by trying a fixed list of send intents in order until one starts.
 * launchEmailCompose copies a non-blank body to the clipboard and then looks for a live activity.
 * From that activity it tries each intent against installed mail packages, then with no target
 * app, then through a chooser. Without a live activity, launchEmailComposeFromApplication tries
 * each intent through a chooser in a new task. The first successful start ends the search, and a
 * failed start moves on to the next attempt.
 */
package com.solsaza.intent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.solsaza.core.AndroidPlatform
import com.solsaza.core.getPlatformContext

/**
 * The order here sets which installed mail app is tried first for each candidate intent.
 */
private val EMAIL_APP_PACKAGES = listOf(
  GMAIL_PACKAGE,
  GMAIL_LITE_PACKAGE,
  "com.microsoft.office.outlook",
)

private fun isAliveForExternalLaunch(activity: Activity): Boolean =
  !activity.isFinishing && !activity.isDestroyed

/**
 * getPackageInfo throws when the package is absent, and runCatching turns that or any other
 * failure into false; API 33 and later need the PackageInfoFlags overload.
 */
private fun isPackageInstalled(context: Context, packageName: String): Boolean =
  runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(packageName, 0)
    }
  }.isSuccess

/**
 * A resumed activity from AndroidPlatform wins; otherwise the wrapper chain is unwrapped through
 * baseContext until an Activity appears, or null for a plain application context.
 */
private fun findLaunchActivity(context: Context): Activity? {
  AndroidPlatform.resumeActivity()?.let { return it }
  var ctx: Context = context
  while (ctx is ContextWrapper) {
    if (ctx is Activity) return ctx
    ctx = ctx.baseContext
  }
  return null
}

/**
 * For each candidate intent, tries the targeted apps first (Gmail, Gmail Lite, Outlook), then any handler
 * directly, then through a chooser. A non-blank [body] is also copied to the clipboard first.
 * Without a live activity, every candidate is started from the application context through a chooser.
 */
fun launchEmailCompose(
  context: Context,
  recipient: String,
  subject: String,
  body: String,
  chooserTitle: String,
): Boolean {
  if (body.isNotBlank()) {
    runCatching { getPlatformContext().copyToClipboard(body, chooserTitle) }
  }

  val activity =
    findLaunchActivity(context)?.takeIf(::isAliveForExternalLaunch) ?: return launchEmailComposeFromApplication(context, subject, body, chooserTitle, recipient)

  val intents = buildList {
    // With a non-blank body, the ACTION_SEND message/rfc822 intent leads the list, so it is tried
    // before the four SENDTO variants.
    if (body.length > MAILTO_URI_BODY_MAX_CHARS || body.isNotBlank()) {
      add(buildRfc822SendIntent(recipient, subject, body))
    }
    add(buildMailtoSendToIntent(recipient, subject, body))
    add(buildMailtoQueryRecipientsIntent(recipient, subject, body))
    add(buildSendToWithCopyExtrasIntent(recipient, subject, body))
    add(buildMailtoExtrasSendToIntent(recipient, subject, body))
  }

  for (base in intents) {
    for (pkg in EMAIL_APP_PACKAGES) {
      if (!isPackageInstalled(context, pkg)) continue
      // Intent(base) makes a copy, so setPackage leaves the shared base untouched for the
      // untargeted and chooser attempts that follow.
      if (launchFromActivity(activity, Intent(base).setPackage(pkg), chooserTitle, useChooser = false)) {
        notifyFeedbackBodyClipboardBackup(body)
        return true
      }
    }
    if (launchFromActivity(activity, base, chooserTitle, useChooser = false)) {
      notifyFeedbackBodyClipboardBackup(body)
      return true
    }
    if (launchFromActivity(activity, base, chooserTitle, useChooser = true)) {
      notifyFeedbackBodyClipboardBackup(body)
      return true
    }
  }
  return false
}

private fun launchEmailComposeFromApplication(
  context: Context,
  subject: String,
  body: String,
  chooserTitle: String,
  recipient: String,
): Boolean {
  val intents = buildList {
    if (body.length > MAILTO_URI_BODY_MAX_CHARS || body.isNotBlank()) {
      add(buildRfc822SendIntent(recipient, subject, body))
    }
    add(buildMailtoSendToIntent(recipient, subject, body))
    add(buildMailtoQueryRecipientsIntent(recipient, subject, body))
    add(buildSendToWithCopyExtrasIntent(recipient, subject, body))
    add(buildMailtoExtrasSendToIntent(recipient, subject, body))
  }
  for (intent in intents) {
    if (launchFromApplication(context, intent, chooserTitle)) {
      notifyFeedbackBodyClipboardBackup(body)
      return true
    }
  }
  return false
}

/**
 * Only bodies longer than MAILTO_URI_BODY_MAX_CHARS get the reminder. For example, a 1200-char
 * body is cut to 900 in a mailto URI. Any failure from the toast is swallowed.
 */
private fun notifyFeedbackBodyClipboardBackup(body: String) {
  if (body.length <= MAILTO_URI_BODY_MAX_CHARS) return
  runCatching {
    getPlatformContext().showToast(
      "Feedback text copied. Paste it into the message if the body is blank.",
      true,
    )
  }
}

private fun launchFromActivity(
  activity: Activity,
  intent: Intent,
  chooserTitle: String,
  useChooser: Boolean,
): Boolean {
  // Liveness is checked before every attempt. Only ActivityNotFoundException and SecurityException
  // count as failure; any other exception propagates to the caller.
  if (!isAliveForExternalLaunch(activity)) return false
  try {
    if (useChooser) {
      activity.startActivity(Intent.createChooser(Intent(intent), chooserTitle))
    } else {
      activity.startActivity(Intent(intent))
    }
    return true
  } catch (_: ActivityNotFoundException) {
    return false
  } catch (_: SecurityException) {
    return false
  }
}

private fun launchFromApplication(context: Context, intent: Intent, chooserTitle: String): Boolean {
  return try {
    val chooser = Intent.createChooser(Intent(intent), chooserTitle)
    // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
    true
  } catch (_: ActivityNotFoundException) {
    false
  } catch (_: SecurityException) {
    false
  }
}
