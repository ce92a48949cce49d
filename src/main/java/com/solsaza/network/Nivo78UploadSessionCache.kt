/*
 * Holds at most one upload session in memory and returns it only while the current time is before
 * the refresh margin ahead of its expiry.
 */
package com.solsaza.network

import kotlin.time.Clock

internal object Nivo78UploadSessionCache {
    // Sessions are treated as expired this long before their actual expiry.
    private const val SESSION_REFRESH_SKEW_MS = 60_000L

    private var cached: Nivo78UploadSession? = null

    fun getValid(nowEpochMs: Long = Clock.System.now().toEpochMilliseconds()): Nivo78UploadSession? {
        val session = cached ?: return null
        // E.g. an expiry of 1,000,000 ms makes the session invalid from 940,000 ms on, and the
        // stale entry is dropped.
        if (nowEpochMs >= session.expiresAtEpochMs - SESSION_REFRESH_SKEW_MS) {
            cached = null
            return null
        }
        return session
    }

    fun store(session: Nivo78UploadSession) {
        cached = session
    }

    fun clear() {
        cached = null
    }
}
