/*
 * Persists the business profile form after every single edit instead of waiting for an explicit
 * save. Each override hands the change to an inner StateOnlyCallbacks, which updates the shared
 * form state. Then saved builds a full profile draft from that state, writes it through
 * ProfileManager and fires onAfterSave. Nothing is batched or debounced here, so each callback
 * call produces one full save.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.ProfileManager

/**
 * Applies each edit to [state] the way [StateOnlyCallbacks] does, then saves the whole draft
 * through [ProfileManager] at once and runs [onAfterSave].
 */
internal class ImmediateCallbacks(
    private val state: BusinessProfileFormState,
    private val onAfterSave: () -> Unit,
) : BusinessProfileFormCallbacks {
    /**
     * The inner callbacks get empty handlers for the logo revision bump and the dirty flag, so
     * those hooks do nothing here; saving is handled by saved instead.
     */
    private val edits = StateOnlyCallbacks(state, onLogoRevisionBump = {}, onDirty = {})

    /**
     * Order matters. The edit runs first so buildProfileDraft sees the new value, then the save
     * runs, and onAfterSave fires only after the profile has been written. If the edit or the save
     * throws, onAfterSave is not called.
     */
    private fun saved(edit: () -> Unit) {
        edit()
        // The whole draft is saved, not just the changed field, so each call writes every field as
        // it currently stands.
        ProfileManager.saveIdentityProfile(state.buildProfileDraft())
        onAfterSave()
    }

    /**
     * Every override below follows the same pattern: pass the one change to edits with its
     * argument as received, then save.
     */
    override fun onBusinessNameChange(raw: String) = saved { edits.onBusinessNameChange(raw) }
    override fun onOwnerNameChange(value: String) = saved { edits.onOwnerNameChange(value) }
    override fun onEmailChange(value: String) = saved { edits.onEmailChange(value) }
    override fun onPhoneChange(value: String) = saved { edits.onPhoneChange(value) }
    override fun onStreetChange(value: String) = saved { edits.onStreetChange(value) }
    override fun onStreet2Change(value: String) = saved { edits.onStreet2Change(value) }
    override fun onCityChange(value: String) = saved { edits.onCityChange(value) }
    override fun onStateCodeChange(code: String) = saved { edits.onStateCodeChange(code) }
    /**
     * The ZIP input goes to the inner callbacks before saving, so the saved draft holds whatever
     * value they leave in state.
     */
    override fun onZipChange(input: String) = saved { edits.onZipChange(input) }
    /** The logo file is stored elsewhere; the save keeps the current profile's logo path. */
    override fun onLogoChanged() = saved {}
    override fun onTaxIdChange(value: String) = saved { edits.onTaxIdChange(value) }
    override fun onLicenseChange(value: String) = saved { edits.onLicenseChange(value) }
    override fun onWebsiteChange(value: String) = saved { edits.onWebsiteChange(value) }
    override fun onInsuranceChange(value: String) = saved { edits.onInsuranceChange(value) }
    override fun onCertificationsChange(value: String) = saved { edits.onCertificationsChange(value) }
    /**
     * Document visibility toggles persist the same way as text fields, with one save per toggle.
     */
    override fun onShowLogoOnDocumentsChange(enabled: Boolean) = saved { edits.onShowLogoOnDocumentsChange(enabled) }
    override fun onShowBusinessNameOnDocumentsChange(enabled: Boolean) = saved { edits.onShowBusinessNameOnDocumentsChange(enabled) }
    override fun onShowOwnerNameOnDocumentsChange(enabled: Boolean) = saved { edits.onShowOwnerNameOnDocumentsChange(enabled) }
    override fun onShowAddressOnDocumentsChange(enabled: Boolean) = saved { edits.onShowAddressOnDocumentsChange(enabled) }
    override fun onShowEmailOnDocumentsChange(enabled: Boolean) = saved { edits.onShowEmailOnDocumentsChange(enabled) }
    override fun onShowPhoneOnDocumentsChange(enabled: Boolean) = saved { edits.onShowPhoneOnDocumentsChange(enabled) }
    override fun onShowTaxIdOnDocumentsChange(enabled: Boolean) = saved { edits.onShowTaxIdOnDocumentsChange(enabled) }
    override fun onShowLicenseOnDocumentsChange(enabled: Boolean) = saved { edits.onShowLicenseOnDocumentsChange(enabled) }
    override fun onShowInsuranceOnDocumentsChange(enabled: Boolean) = saved { edits.onShowInsuranceOnDocumentsChange(enabled) }
    override fun onShowCertificationsOnDocumentsChange(enabled: Boolean) = saved { edits.onShowCertificationsOnDocumentsChange(enabled) }
    override fun onShowWebsiteOnDocumentsChange(enabled: Boolean) = saved { edits.onShowWebsiteOnDocumentsChange(enabled) }
    override fun onPaypalChange(raw: String) = saved { edits.onPaypalChange(raw) }
    override fun onVenmoChange(raw: String) = saved { edits.onVenmoChange(raw) }
    override fun onCashAppChange(raw: String) = saved { edits.onCashAppChange(raw) }
    override fun onZelleChange(raw: String) = saved { edits.onZelleChange(raw) }
    override fun onAdditionalProcessorChange(raw: String) = saved { edits.onAdditionalProcessorChange(raw) }
    override fun onAdditionalDetailChange(raw: String) = saved { edits.onAdditionalDetailChange(raw) }
    override fun onShowPaypalOnDocumentsChange(enabled: Boolean) = saved { edits.onShowPaypalOnDocumentsChange(enabled) }
    override fun onShowVenmoOnDocumentsChange(enabled: Boolean) = saved { edits.onShowVenmoOnDocumentsChange(enabled) }
    override fun onShowCashAppOnDocumentsChange(enabled: Boolean) = saved { edits.onShowCashAppOnDocumentsChange(enabled) }
    override fun onShowZelleOnDocumentsChange(enabled: Boolean) = saved { edits.onShowZelleOnDocumentsChange(enabled) }
    override fun onShowQuoteValidityChange(enabled: Boolean) = saved { edits.onShowQuoteValidityChange(enabled) }
    override fun onShowSalesTaxLineChange(enabled: Boolean) = saved { edits.onShowSalesTaxLineChange(enabled) }
    override fun onShowCashPaymentChange(enabled: Boolean) = saved { edits.onShowCashPaymentChange(enabled) }
    override fun onShowCheckPaymentChange(enabled: Boolean) = saved { edits.onShowCheckPaymentChange(enabled) }
    override fun onShowAdditionalProcessorChange(enabled: Boolean) = saved { edits.onShowAdditionalProcessorChange(enabled) }
    override fun onShowAdditionalDetailChange(enabled: Boolean) = saved { edits.onShowAdditionalDetailChange(enabled) }
    /**
     * The fine print takes the same path, so each change to it is also saved at once.
     */
    override fun onDocumentFinePrintChange(input: String) = saved { edits.onDocumentFinePrintChange(input) }
}
