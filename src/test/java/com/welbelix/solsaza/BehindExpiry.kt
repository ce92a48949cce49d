package com.welbelix.solsaza

import com.welbelix.solsaza.billing.TrustedWallClock
import org.junit.rules.ExternalResource

/**
 * The test's own trusted time, a month before the beta build's cutoff, recorded before the activity
 * starts (outer rule around the compose rule), so the shell goes past the backup-only layer; after the
 * test the clock is put back on the device's time (past the cutoff) for the tests that follow.
 * [beforeStart] runs next, still before the activity: a place to seed data.
 */
class BehindExpiry(private val beforeStart: () -> Unit = {}) : ExternalResource() {
    override fun before() {
        TrustedWallClock.recordTrustedInstantFromNetwork(BuildConfig.PREMIUM_TEST_EXPIRY_AT_EPOCH_MS - 30L * 86_400_000L)
        beforeStart()
    }

    override fun after() {
        TrustedWallClock.recordTrustedInstantFromNetwork(System.currentTimeMillis())
    }
}
