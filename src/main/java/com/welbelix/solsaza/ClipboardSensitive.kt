package com.welbelix.solsaza

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Build

/**
 * Puts [text] on the clipboard; on Android 13+ the clip is also marked sensitive.
 *
 * The sensitive flag is set through reflection; failures are ignored.
 */
fun ClipboardManager.setPlainTextSensitive(label: String, text: String) {
    val clip = ClipData.newPlainText(label, text)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // A failed reflective call only loses the flag, and the clip is still set below.
        runCatching {
            @Suppress("DiscouragedPrivateApi")
            ClipDescription::class.java.getMethod("setSensitive", Boolean::class.javaPrimitiveType)
                .invoke(clip.description, true)
        }
    }
    // The clip goes on the clipboard only after the flag step, so the flag is already on its
    // description.
    setPrimaryClip(clip)
}
