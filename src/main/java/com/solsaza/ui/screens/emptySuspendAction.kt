/*
 * A suspending action that does nothing and returns immediately.
 */
package com.solsaza.ui.screens

private suspend fun emptySuspendAction() {}
