package com.solsaza.logic

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Dashboard details: expanded vs minimized.
 * Process-scoped; resets to minimized when the app process restarts.
 */
object DashboardStateManager {
    private val _isDetailsExpanded = MutableStateFlow(false)
    /**
     * Read-only view, so only this object can change the flag.
     */
    val isDetailsExpanded: StateFlow<Boolean> = _isDetailsExpanded.asStateFlow()

    fun toggleDetails() {
        _isDetailsExpanded.value = !_isDetailsExpanded.value
    }

    fun setDetailsExpanded(expanded: Boolean) {
        // Setting the current value again emits nothing, since StateFlow skips equal values.
        _isDetailsExpanded.value = expanded
    }
}
