/*
 * One labelled diagnostic outcome with a pass flag and a message.
 */
package com.solsaza.logic.core

data class DiagnosticResult(val label: String, val isOk: Boolean, val message: String)
