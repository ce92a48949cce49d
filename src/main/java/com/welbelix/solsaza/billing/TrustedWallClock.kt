package com.welbelix.solsaza.billing

/**
 * Keeps an in-memory anchor pairing a network-sourced wall time with the device clock, so trial
 * checks can extrapolate from the last trusted sample.
 */
object TrustedWallClock {
    /**
     * Memory only: after a process start, estimates fall back to the device clock until a sample
     * is recorded.
     */
    private var wallAnchorReady: Boolean = false

    private var wallAnchorServerMillis: Long = 0L

    private var wallAnchorDeviceMillis: Long = 0L

    /** Stores a trusted server time together with the device time it was taken at. */
    @Synchronized
    fun recordTrustedInstantFromNetwork(serverMillis: Long) {
        // Both halves of the pair are written under the same lock, so a reader never sees one
        // without the other.
        wallAnchorDeviceMillis = System.currentTimeMillis()
        wallAnchorServerMillis = serverMillis
        wallAnchorReady = true
    }

    /** Best-effort "now" for trial logic: server anchor extrapolated by device delta, else device. */
    @Synchronized
    fun estimatedNowMillis(): Long {
        if (!wallAnchorReady) return System.currentTimeMillis()
        val deltaDevice = System.currentTimeMillis() - wallAnchorDeviceMillis
        // Example: server 1_000_000, device anchor 500, device now 2_500 gives 1_002_000.
        return wallAnchorServerMillis + deltaDevice
    }

    @Synchronized
    fun hasTrustedSample(): Boolean = wallAnchorReady
}
