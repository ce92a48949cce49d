package com.solsaza.platform

import android.os.Looper

/** Best-effort UI-thread detection; reports false if the check fails. */
object PlatformUiThread {
    /**
     * Any exception from the Looper lookup reports false instead of propagating.
     */
    fun isCurrent(): Boolean = runCatching {
        Looper.getMainLooper().isCurrentThread
    }.getOrDefault(false)
}
