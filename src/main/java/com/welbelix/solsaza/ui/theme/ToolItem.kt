package com.welbelix.solsaza.ui.theme

/** A dashboard tool, known by its id (see requiredTier). */
data class ToolItem(val toolId: String)
