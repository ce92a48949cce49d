/*
 * Reports the trial expired once TrustedWallClock's estimate reaches a fixed cutoff.
 */
package com.welbelix.solsaza.billing

object TrialPolicy {
    fun isTrialExpired(): Boolean {
        val end = 1785560460000L
        if (end <= 0L) return false
        return TrustedWallClock.estimatedNowMillis() >= end
    }
}
