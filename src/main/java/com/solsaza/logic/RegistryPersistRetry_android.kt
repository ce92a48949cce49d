/*
 * Blocks the calling thread for 15 ms per attempt index.
 */
package com.solsaza.logic

fun registryPersistRetryPause(attemptIndex: Int) {
    if (attemptIndex <= 0) return
    Thread.sleep(15L * attemptIndex)
}
