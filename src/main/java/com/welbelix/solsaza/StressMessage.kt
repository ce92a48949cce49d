/*
 * Runs the given suspend block and returns its string.
 */
package com.welbelix.solsaza

internal suspend fun stressMessage(block: suspend () -> String): String = block()
