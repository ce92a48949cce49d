/*
 * Implements the profile form callbacks by writing each edit straight into one shared
 * BusinessProfileFormState. Every handler calls onDirty first and then replaces the matching field
 * or flag. Text fields are rebuilt through withValue, and most of them also chain withError(null).
 * Some inputs are reshaped before they are stored: newlines in the business name become spaces,
 * the zip keeps only digits up to nine, payment identifiers go through
 * PaymentMethodIdFormat.normalizeInput, and the fine print is capped at 2000 characters. A logo
 * change stores nothing here; it calls onDirty and then onLogoRevisionBump.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.PaymentMethodIdFormat
import com.solsaza.logic.withError
import com.solsaza.logic.withValue

/**
 * Wires the callbacks in [BusinessProfileFormCallbacks] to mutate [state] directly.
 */
internal class StateOnlyCallbacks(
    private val state: BusinessProfileFormState,
    private val onLogoRevisionBump: () -> Unit,
    private val onDirty: () -> Unit,
) : BusinessProfileFormCallbacks {
    /**
     * Newlines become spaces so the name stays on one line, so "Acme\nPlumbing" is stored as "Acme
     * Plumbing".
     */
    override fun onBusinessNameChange(raw: String) {
        onDirty()
        state.nameField = state.nameField.withValue(
            raw.replace('\n', ' '),
        ).withError(null)
    }

    override fun onOwnerNameChange(value: String) {
        onDirty()
        state.ownerNameField = state.ownerNameField.withValue(value).withError(null)
    }

    override fun onEmailChange(value: String) {
        onDirty()
        state.emailField = state.emailField.withValue(value).withError(null)
    }

    override fun onPhoneChange(value: String) {
        onDirty()
        state.phoneField = state.phoneField.withValue(value).withError(null)
    }

    override fun onWebsiteChange(value: String) {
        // Only withValue is applied to the website field here; unlike the contact and address
        // handlers, withError is not called.
        onDirty(); state.websiteField = state.websiteField.withValue(value)
    }

    override fun onStreetChange(value: String) {
        onDirty()
        state.streetField = state.streetField.withValue(value).withError(null)
    }

    override fun onStreet2Change(value: String) {
        onDirty()
        state.street2Field = state.street2Field.withValue(value).withError(null)
    }

    override fun onCityChange(value: String) {
        onDirty()
        state.cityField = state.cityField.withValue(value).withError(null)
    }

    override fun onStateCodeChange(code: String) {
        onDirty()
        state.stateField = state.stateField.withValue(code).withError(null)
    }

    /**
     * Non-digits are dropped first and the rest is cut to nine characters. Both "12345-6789" and
     * "12345-67890" end up as "123456789".
     */
    override fun onZipChange(input: String) {
        onDirty()
        state.zipField = state.zipField.withValue(
            input.filter { it.isDigit() }.take(9),
        ).withError(null)
    }

    /**
     * Each toggle handler sets the matching boolean on state after onDirty; no field object is
     * involved.
     */
    override fun onShowBusinessNameOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showBusinessName = enabled
    }

    override fun onShowOwnerNameOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showOwnerName = enabled
    }

    override fun onShowEmailOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showEmail = enabled
    }

    override fun onShowPhoneOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showPhone = enabled
    }

    override fun onShowWebsiteOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showWebsite = enabled
    }

    override fun onShowAddressOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showAddress = enabled
    }

    override fun onShowLogoOnDocumentsChange(enabled: Boolean) {
        onDirty()
        state.showLogo = enabled
    }

    /**
     * The logo itself is not kept in state. This handler marks the form dirty and then calls
     * onLogoRevisionBump, in that order.
     */
    override fun onLogoChanged() {
        onDirty()
        onLogoRevisionBump()
    }

    /**
     * This handler and the license, certifications and insurance handlers below use withValue only
     * and never call withError.
     */
    override fun onTaxIdChange(value: String) {
        onDirty(); state.taxIdField = state.taxIdField.withValue(value)
    }

    override fun onLicenseChange(value: String) {
        onDirty(); state.licenseNumberField = state.licenseNumberField.withValue(value)
    }

    override fun onCertificationsChange(value: String) {
        onDirty(); state.certificationsField = state.certificationsField.withValue(value)
    }

    override fun onInsuranceChange(value: String) {
        onDirty(); state.insuranceInfoField = state.insuranceInfoField.withValue(value)
    }

    override fun onShowTaxIdOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showTaxId = enabled
    }

    override fun onShowLicenseOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showLicense = enabled
    }

    override fun onShowCertificationsOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showCertifications = enabled
    }

    override fun onShowInsuranceOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showInsurance = enabled
    }

    /**
     * The raw text goes through PaymentMethodIdFormat.normalizeInput before it is stored. The
     * Zelle, Cash App, PayPal and additional processor and detail handlers do the same.
     */
    override fun onVenmoChange(raw: String) {
        onDirty()
        state.venmoField = state.venmoField.withValue(PaymentMethodIdFormat.normalizeInput(raw))
    }

    override fun onZelleChange(raw: String) {
        onDirty()
        state.zelleField = state.zelleField.withValue(PaymentMethodIdFormat.normalizeInput(raw))
    }

    override fun onCashAppChange(raw: String) {
        onDirty()
        state.cashAppField = state.cashAppField.withValue(PaymentMethodIdFormat.normalizeInput(raw))
    }

    override fun onPaypalChange(raw: String) {
        onDirty()
        state.paypalField = state.paypalField.withValue(PaymentMethodIdFormat.normalizeInput(raw))
    }

    override fun onShowVenmoOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showVenmo = enabled
    }

    override fun onShowZelleOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showZelle = enabled
    }

    override fun onShowCashAppOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showCashApp = enabled
    }

    override fun onShowPaypalOnDocumentsChange(enabled: Boolean) {
        onDirty(); state.showPaypal = enabled
    }

    override fun onShowCashPaymentChange(enabled: Boolean) {
        onDirty(); state.showCashPayment = enabled
    }

    override fun onShowCheckPaymentChange(enabled: Boolean) {
        onDirty(); state.showCheckPayment = enabled
    }

    /**
     * The normalized text is assigned as a plain string on state rather than through a field's
     * withValue.
     */
    override fun onAdditionalProcessorChange(raw: String) {
        onDirty()
        state.additionalProcessorValue = PaymentMethodIdFormat.normalizeInput(raw)
    }

    override fun onShowAdditionalProcessorChange(enabled: Boolean) {
        onDirty(); state.showAdditionalProcessor = enabled
    }

    override fun onAdditionalDetailChange(raw: String) {
        onDirty()
        state.additionalDetailValue = PaymentMethodIdFormat.normalizeInput(raw)
    }

    override fun onShowAdditionalDetailChange(enabled: Boolean) {
        onDirty(); state.showAdditionalDetail = enabled
    }

    override fun onShowSalesTaxLineChange(enabled: Boolean) {
        onDirty(); state.showSalesTaxLine = enabled
    }

    override fun onShowQuoteValidityChange(enabled: Boolean) {
        onDirty(); state.showQuoteValidity = enabled
    }

    /**
     * Longer input is truncated, so a 2500-character paste keeps only its first 2000 characters.
     */
    override fun onDocumentFinePrintChange(input: String) {
        onDirty()
        state.documentFinePrintField = state.documentFinePrintField.withValue(input.take(2000))
    }
}
