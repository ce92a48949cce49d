package com.solsaza.intent

import android.content.Intent
import android.net.Uri

/** Longest body placed in a mailto URI; longer text is truncated there or sent as an extra. */
const val MAILTO_URI_BODY_MAX_CHARS: Int = 900

/**
 * Builds a full `mailto:` URI. [copyEmail] is added as `cc` unless it matches the recipient.
 */
fun buildMailtoUriString(
  recipient: String,
  subject: String,
  body: String,
  copyEmail: String = "",
): String {
  val to = recipient.trim()
  val copyTrimmed = copyEmail.trim()
  val sb = StringBuilder()
  sb.append("mailto:")
  if (to.isNotEmpty()) sb.append(to)
  val q = buildList {
    if (subject.isNotEmpty()) add("subject=${Uri.encode(subject)}")
    if (body.isNotEmpty()) {
      // For example, a 1,200-char body puts only its first 900 chars in the URI.
      val limited = if (body.length > MAILTO_URI_BODY_MAX_CHARS) {
        body.take(MAILTO_URI_BODY_MAX_CHARS)
      } else {
        body
      }
      add("body=${Uri.encode(limited)}")
    }
    // The cc is dropped when it matches the trimmed recipient, ignoring case.
    if (copyTrimmed.isNotEmpty() && !copyTrimmed.equals(to, ignoreCase = true)) {
      add("cc=${Uri.encode(copyTrimmed)}")
    }
  }
  if (q.isNotEmpty()) {
    sb.append('?')
    sb.append(q.joinToString("&"))
  }
  return sb.toString()
}

/**
 * [ACTION_SENDTO] + `mailto:` with `to`, optional `cc`, subject, body.
 * If the body is too long for the URI, only `to`/`cc`/`subject` are encoded and text is sent as an extra.
 */
fun buildMailtoQueryRecipientsIntent(
  recipient: String,
  subject: String,
  body: String = "",
  copyEmail: String = "",
): Intent {
  val to = recipient.trim()
  val copyTrimmed = copyEmail.trim()
  val queryParts = buildList {
    if (to.isNotEmpty()) add("to=${Uri.encode(to)}")
    if (copyTrimmed.isNotEmpty() && !copyTrimmed.equals(to, ignoreCase = true)) {
      add("cc=${Uri.encode(copyTrimmed)}")
    }
    if (subject.isNotEmpty()) add("subject=${Uri.encode(subject)}")
    // A body over the limit is left out of the URI entirely; the extras below carry it instead.
    if (body.isNotEmpty() && body.length <= MAILTO_URI_BODY_MAX_CHARS) {
      add("body=${Uri.encode(body)}")
    }
  }
  val uriString = if (queryParts.isEmpty()) {
    "mailto:"
  } else {
    "mailto:?" + queryParts.joinToString("&")
  }
  return Intent(Intent.ACTION_SENDTO).apply {
    data = Uri.parse(uriString)
    if (copyTrimmed.isNotEmpty() && !copyTrimmed.equals(to, ignoreCase = true)) {
      putExtra(Intent.EXTRA_CC, arrayOf(copyTrimmed))
    }
    // When the body is empty or too long, the subject also goes as an extra while staying in the
    // URI.
    if (!(body.isNotEmpty() && body.length <= MAILTO_URI_BODY_MAX_CHARS)) {
      if (subject.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, subject)
      if (body.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, body)
    }
  }
}

/**
 * [ACTION_SENDTO] with `mailto:` encoding **every** field in the URI (including body).
 * Prefer [buildMailtoSendToIntent] when the body may be long.
 */
fun buildMailtoUriOnlySendToIntent(
  recipient: String,
  subject: String,
  body: String = "",
  copyEmail: String = "",
): Intent =
  Intent(Intent.ACTION_SENDTO).apply {
    data = Uri.parse(buildMailtoUriString(recipient, subject, body, copyEmail))
  }

/**
 * [ACTION_SENDTO] with `mailto:ADDR` and [Intent.EXTRA_CC] / [Intent.EXTRA_SUBJECT] / [Intent.EXTRA_TEXT] only
 * (do not put subject/body in the URI).
 */
fun buildSendToWithCopyExtrasIntent(
  recipient: String,
  subject: String,
  body: String = "",
  copyEmail: String = "",
): Intent {
  val to = recipient.trim()
  val copyTrimmed = copyEmail.trim()
  return Intent(Intent.ACTION_SENDTO).apply {
    data = if (to.isNotEmpty()) Uri.parse("mailto:$to") else Uri.parse("mailto:")
    if (copyTrimmed.isNotEmpty() && !copyTrimmed.equals(to, ignoreCase = true)) {
      putExtra(Intent.EXTRA_CC, arrayOf(copyTrimmed))
    }
    if (subject.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, subject)
    if (body.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, body)
  }
}

/**
 * [ACTION_SENDTO] + full `mailto:` URI (body truncated to [MAILTO_URI_BODY_MAX_CHARS]); a longer body is
 * also sent as [Intent.EXTRA_TEXT].
 */
fun buildMailtoSendToIntent(
  recipient: String,
  subject: String,
  body: String = "",
  copyEmail: String = "",
): Intent =
  Intent(Intent.ACTION_SENDTO).apply {
    data = Uri.parse(buildMailtoUriString(recipient, subject, body, copyEmail))
    // EXTRA_TEXT is added only when the body is not in the URI, so a long body has a 900-char URI
    // copy plus the full text.
    applySendToExtras(subject, body, recipient.trim(), includeSubjectExtra = subject.isNotEmpty(), includeBodyExtra = !(body.isNotEmpty() && body.length <= MAILTO_URI_BODY_MAX_CHARS))
  }

/**
 * [ACTION_SENDTO] + `mailto:ADDR?cc=…` only (no subject/body in the query string);
 * subject and body are sent as extras.
 */
fun buildMailtoExtrasSendToIntent(
  recipient: String,
  subject: String,
  body: String = "",
  copyEmail: String = "",
): Intent {
  val to = recipient.trim()
  val copyTrimmed = copyEmail.trim()
  return Intent(Intent.ACTION_SENDTO).apply {
    // An empty subject and body leave at most a cc in the query string.
    data = Uri.parse(buildMailtoUriString(to, "", "", copyTrimmed))
    applySendToExtras(subject, body, to)
  }
}

fun buildRfc822SendIntent(
  recipient: String,
  subject: String,
  body: String = "",
  copyEmail: String = "",
): Intent {
  val to = recipient.trim()
  val copyTrimmed = copyEmail.trim()
  return Intent(Intent.ACTION_SEND).apply {
    type = "message/rfc822"
    if (to.isNotEmpty()) putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
    applyOptionalCopyExtras(copyTrimmed, to)
    // The subject extra is set even when the subject is empty.
    putExtra(Intent.EXTRA_SUBJECT, subject)
    if (body.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, body)
  }
}

private fun Intent.applyOptionalCopyExtras(copyEmail: String, to: String) {
  if (copyEmail.isNotEmpty() && !copyEmail.equals(to, ignoreCase = true)) {
    putExtra(Intent.EXTRA_CC, arrayOf(copyEmail))
    // The copy address is set as both CC and BCC.
    putExtra(Intent.EXTRA_BCC, arrayOf(copyEmail))
  }
}

private fun Intent.applySendToExtras(
  subject: String,
  body: String,
  to: String,
  includeSubjectExtra: Boolean = true,
  includeBodyExtra: Boolean = true,
) {
  if (includeSubjectExtra && subject.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, subject)
  if (includeBodyExtra && body.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, body)
}

/** Gmail (consumer) package. */
const val GMAIL_PACKAGE: String = "com.google.android.gm"

/** Gmail Lite package. */
const val GMAIL_LITE_PACKAGE: String = "com.google.android.gm.lite"
