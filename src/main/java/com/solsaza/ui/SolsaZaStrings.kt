package com.solsaza.ui

/** Button and dialog labels shared by the app's dialogs. */
object SolsaZaStrings {
    const val BUTTON_OK = UiCopy.Actions.ok
    const val BUTTON_CANCEL = UiCopy.Actions.cancel
    const val BUTTON_VIEW_PLANS = UiCopy.SettingsCopy.viewPlans
    const val DIALOG_UPGRADE_TO_UNLOCK = "Upgrade to unlock"
}
