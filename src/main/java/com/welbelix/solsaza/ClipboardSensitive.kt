package com.welbelix.solsaza

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Build
import android.os.PersistableBundle

/**
 * Puts [text] on the clipboard; on Android 13+ the clip is also marked sensitive.
 *
 * The sensitive flag is set in the clip description's extras; failures are ignored.
 */
fun ClipboardManager.setPlainTextSensitive(label: String, text: String) {
    val clip = ClipData.newPlainText(label, text)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // A failure here only loses the flag, and the clip is still set below.
        runCatching {
            clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        }
    }
    // The clip goes on the clipboard only after the flag step, so the flag is already on its
    // description.
    setPrimaryClip(clip)
}
