/*
 * Declares a private suspend function whose body is empty.
 */
package com.welbelix.solsaza

private suspend fun emptySuspendBlock() {}
