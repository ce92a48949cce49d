/*
 * Suspends the calling coroutine for 400 milliseconds without blocking its thread.
 */
package com.welbelix.solsaza.delivery

import kotlinx.coroutines.delay

private suspend fun pauseBrieflyAfter() {
    delay(400)
}
