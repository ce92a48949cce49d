/*
 * Implements PlatformContext on Android: copyToClipboard puts labeled plain text on the system
 * clipboard, and showToast shows a short or long toast depending on isLong.
 */
package com.solsaza.core

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/** Clipboard and toast through the Android [Context]. */
class AndroidContext(private val context: Context) : PlatformContext {

    override fun copyToClipboard(text: String, label: String) {
        // With no clipboard service available, the copy is skipped silently.
        val cm = context.getSystemService(ClipboardManager::class.java) ?: return
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    override fun showToast(message: String, isLong: Boolean) {
        Toast.makeText(context, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
