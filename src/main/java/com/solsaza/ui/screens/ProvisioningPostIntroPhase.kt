/*
 * Phase enum with one constant, GuidedPages, so every value equals it.
 */
package com.solsaza.ui.screens

internal enum class ProvisioningPostIntroPhase {
	GuidedPages
}
