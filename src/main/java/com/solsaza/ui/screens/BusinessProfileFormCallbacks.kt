/*
 * Declares one handler for each editable field and each document visibility switch of the business
 * profile form, so the form can report every edit without knowing how it is stored. Text fields
 * pass the new string, switches pass the new Boolean, and the logo handler passes nothing. The
 * companion builds two implementations around a shared BusinessProfileFormState: one is built with
 * an after-save hook, and the other with a logo hook and a dirty hook.
 */
package com.solsaza.ui.screens

internal interface BusinessProfileFormCallbacks {
    fun onBusinessNameChange(raw: String)
    fun onOwnerNameChange(value: String)
    fun onEmailChange(value: String)
    fun onPhoneChange(value: String)
    fun onStreetChange(value: String)
    fun onStreet2Change(value: String)
    fun onCityChange(value: String)
    /**
     * Takes a code rather than free text, unlike the other address handlers.
     */
    fun onStateCodeChange(code: String)
    fun onZipChange(input: String)
    /**
     * Carries no value, so callers only signal that the logo changed.
     */
    fun onLogoChanged()
    fun onTaxIdChange(value: String)
    fun onLicenseChange(value: String)
    fun onWebsiteChange(value: String)
    fun onInsuranceChange(value: String)
    fun onCertificationsChange(value: String)
    fun onShowLogoOnDocumentsChange(enabled: Boolean)
    fun onShowBusinessNameOnDocumentsChange(enabled: Boolean)
    fun onShowOwnerNameOnDocumentsChange(enabled: Boolean)
    fun onShowAddressOnDocumentsChange(enabled: Boolean)
    fun onShowEmailOnDocumentsChange(enabled: Boolean)
    fun onShowPhoneOnDocumentsChange(enabled: Boolean)
    fun onShowTaxIdOnDocumentsChange(enabled: Boolean)
    fun onShowLicenseOnDocumentsChange(enabled: Boolean)
    fun onShowInsuranceOnDocumentsChange(enabled: Boolean)
    fun onShowCertificationsOnDocumentsChange(enabled: Boolean)
    fun onShowWebsiteOnDocumentsChange(enabled: Boolean)
    fun onPaypalChange(raw: String)
    fun onVenmoChange(raw: String)
    fun onCashAppChange(raw: String)
    fun onZelleChange(raw: String)
    fun onAdditionalProcessorChange(raw: String)
    fun onAdditionalDetailChange(raw: String)
    fun onShowPaypalOnDocumentsChange(enabled: Boolean)
    fun onShowVenmoOnDocumentsChange(enabled: Boolean)
    fun onShowCashAppOnDocumentsChange(enabled: Boolean)
    fun onShowZelleOnDocumentsChange(enabled: Boolean)
    fun onShowQuoteValidityChange(enabled: Boolean)
    fun onShowSalesTaxLineChange(enabled: Boolean)
    fun onShowCashPaymentChange(enabled: Boolean)
    fun onShowCheckPaymentChange(enabled: Boolean)
    fun onShowAdditionalProcessorChange(enabled: Boolean)
    fun onShowAdditionalDetailChange(enabled: Boolean)
    fun onDocumentFinePrintChange(input: String)

    companion object {
        // Callers that need no follow-up can leave out onAfterSave, since it defaults to a no-op.
        fun immediate(
            state: BusinessProfileFormState,
            onAfterSave: () -> Unit = {},
        ): BusinessProfileFormCallbacks = ImmediateCallbacks(
            state = state,
            onAfterSave = onAfterSave,
        )

        // The caller's onLogoChanged is passed on as onLogoRevisionBump. Both hooks default to
        // no-ops when left out.
        fun stateOnly(
            state: BusinessProfileFormState,
            onLogoChanged: () -> Unit = {},
            onDirty: () -> Unit = {},
        ): BusinessProfileFormCallbacks = StateOnlyCallbacks(
            state = state,
            onLogoRevisionBump = onLogoChanged,
            onDirty = onDirty,
        )
    }
}
