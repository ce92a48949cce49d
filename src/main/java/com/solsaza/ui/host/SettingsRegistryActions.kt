/*
 * Passes settings reads and writes straight through to RegistryEditor for the settings UI, adding
 * no logic.
 */
package com.solsaza.ui.host

import com.solsaza.logic.core.RegistryEditor

object SettingsRegistryActions {
    fun loadFoundations(): Map<String, String> = RegistryEditor.getCurrentFoundations()

    fun saveSetting(key: String, value: String) {
        RegistryEditor.saveSetting(key, value)
    }
}
