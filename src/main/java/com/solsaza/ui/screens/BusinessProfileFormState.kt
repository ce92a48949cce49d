/*
 * Holds editable Compose state for a business profile form. Text inputs are InputFieldState values
 * and the document visibility toggles are Booleans, all seeded once from a BusinessProfile when
 * the object is built. Each property is backed by mutableStateOf, so writing one recomposes any
 * composable that reads it. The name, contact, email and phone fields prefer a non-empty value
 * from the identity prefill over the profile. buildProfileDraft reads every field back and
 * overlays the values on whatever ProfileManager.profile holds at the time of the call.
 */
package com.solsaza.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.InputFieldState
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProfileManager
import com.solsaza.logic.address.UsAddressValidation

/** Mutable form fields seeded from a [BusinessProfile]; [buildProfileDraft] merges them onto the current [ProfileManager] profile. */
internal class BusinessProfileFormState(
    profile: BusinessProfile,
    addressLabels: BusinessProfileAddressLabels,
    identityPrefill: BusinessProfileIdentityPrefill?
) {
    /**
     * A prefill value wins only when it is non-null and non-empty. An empty prefill falls back to
     * the profile, so a prefill of "" with a profile name of "North Co" seeds "North Co". The next
     * three fields follow the same rule.
     */
    var nameField by mutableStateOf(
        InputFieldState(identityPrefill?.businessName?.takeIf { it.isNotEmpty() } ?: profile.businessName, label = "Business Name")
    )
    var ownerNameField by mutableStateOf(
        InputFieldState(identityPrefill?.ownerName?.takeIf { it.isNotEmpty() } ?: profile.ownerName, label = "Contact *")
    )
    var emailField by mutableStateOf(
        InputFieldState(identityPrefill?.email?.takeIf { it.isNotEmpty() } ?: profile.email, label = "Email")
    )
    /**
     * A non-empty prefill phoneNanp is used as given. The profile phone is first passed through
     * PhoneNumberFormat.nanpDigitsStored before it seeds the field.
     */
    var phoneField by mutableStateOf(
        InputFieldState(
            identityPrefill?.phoneNanp?.takeIf { it.isNotEmpty() } ?: PhoneNumberFormat.nanpDigitsStored(profile.phone),
            label = "Phone *"
        )
    )
    /**
     * Website and every field below come only from the profile, and the prefill plays no part in
     * them.
     */
    var websiteField by mutableStateOf(InputFieldState(profile.website, label = "Website"))

    /**
     * The address fields take their labels from the caller's addressLabels, while the other fields
     * use fixed strings.
     */
    var streetField by mutableStateOf(
        InputFieldState(
            value = profile.street,
            label = addressLabels.street
        )
    )
    var street2Field by mutableStateOf(
        InputFieldState(
            value = profile.street2,
            label = addressLabels.street2
        )
    )
    var cityField by mutableStateOf(
        InputFieldState(
            value = profile.city,
            label = addressLabels.city
        )
    )
    /**
     * The stored state passes through UsAddressValidation.usStateSelectionCodeOrEmpty with the
     * country fixed to "USA". The field therefore starts with what that call returns rather than
     * the raw profile text.
     */
    var stateField by mutableStateOf(
        InputFieldState(
            value = UsAddressValidation.usStateSelectionCodeOrEmpty("USA", profile.state),
            label = addressLabels.state
        )
    )
    /**
     * Keeps only digits, and at most nine of them. For example, "12345-6789" seeds "123456789",
     * and a longer value is cut after its ninth digit.
     */
    var zipField by mutableStateOf(
        InputFieldState(
            value = profile.zipCode.filter { it.isDigit() }.take(9),
            label = addressLabels.zip
        )
    )
    var taxIdField by mutableStateOf(InputFieldState(profile.taxId, label = "Tax ID (EIN or SSN)"))
    var licenseNumberField by mutableStateOf(InputFieldState(profile.licenseNumber, label = "License number"))
    var certificationsField by mutableStateOf(InputFieldState(profile.certifications, label = "Certifications"))
    var insuranceInfoField by mutableStateOf(InputFieldState(profile.insuranceInfo, label = "Insurance"))
    var documentFinePrintField by mutableStateOf(InputFieldState(profile.documentFinePrint, label = "Quote & invoice footer"))

    /**
     * Payment handles are seeded as stored, with no normalization.
     */
    var venmoField by mutableStateOf(InputFieldState(profile.venmoHandle, label = "Venmo"))
    var zelleField by mutableStateOf(InputFieldState(profile.zelleHandle, label = "Zelle"))
    var cashAppField by mutableStateOf(InputFieldState(profile.cashAppHandle, label = "Cash App"))
    var paypalField by mutableStateOf(InputFieldState(profile.paypalHandle, label = "PayPal"))

    /**
     * Visibility toggles are plain Booleans rather than InputFieldState. Each one maps one-to-one
     * onto a show...OnDocuments flag in buildProfileDraft.
     */
    var showBusinessName by mutableStateOf(profile.showBusinessNameOnDocuments)
    var showOwnerName by mutableStateOf(profile.showOwnerNameOnDocuments)
    var showTaxId by mutableStateOf(profile.showTaxIdOnDocuments)
    var showLicense by mutableStateOf(profile.showLicenseOnDocuments)
    var showCertifications by mutableStateOf(profile.showCertificationsOnDocuments)
    var showInsurance by mutableStateOf(profile.showInsuranceOnDocuments)
    var showAddress by mutableStateOf(profile.showAddressOnDocuments)
    var showEmail by mutableStateOf(profile.showEmailOnDocuments)
    var showPhone by mutableStateOf(profile.showPhoneOnDocuments)
    var showWebsite by mutableStateOf(profile.showWebsiteOnDocuments)
    var showLogo by mutableStateOf(profile.showLogoOnDocuments)

    var showVenmo by mutableStateOf(profile.showVenmoOnDocuments)
    var showZelle by mutableStateOf(profile.showZelleOnDocuments)
    var showCashApp by mutableStateOf(profile.showCashAppOnDocuments)
    var showPaypal by mutableStateOf(profile.showPaypalOnDocuments)
    var showCashPayment by mutableStateOf(profile.showCashPaymentOnDocuments)
    var showCheckPayment by mutableStateOf(profile.showCheckPaymentOnDocuments)
    /**
     * The additional processor and payment detail texts are bare strings, each paired with its own
     * toggle, so they carry no label.
     */
    var additionalProcessorValue by mutableStateOf(profile.invoiceAdditionalProcessorText)
    var showAdditionalProcessor by mutableStateOf(profile.showInvoiceAdditionalProcessorOnDocuments)
    var additionalDetailValue by mutableStateOf(profile.invoiceAdditionalPaymentDetailText)
    var showAdditionalDetail by mutableStateOf(profile.showInvoiceAdditionalPaymentDetailOnDocuments)

    /**
     * These two options map to documentShowSalesTaxLine and documentShowQuoteValidity.
     */
    var showSalesTaxLine by mutableStateOf(profile.documentShowSalesTaxLine)
    var showQuoteValidity by mutableStateOf(profile.documentShowQuoteValidity)

    /**
     * Builds the profile to save from the current form values and writes nothing back to
     * ProfileManager. Only email is trimmed; all other text goes in exactly as the fields hold it.
     */
    fun buildProfileDraft(): BusinessProfile {
        // Starts from the manager's live profile, not the one passed to the constructor. Any
        // property this form does not list therefore keeps its value as of this call.
        val current = ProfileManager.profile
        // Every listed property is overwritten. cashPaymentDetail and checkPaymentDetail are
        // always set to empty strings whatever their current values. Cash and check visibility
        // still come from their toggles.
        return current.copy(
            ownerName = ownerNameField.value,
            businessName = nameField.value,
            phone = phoneField.value,
            email = emailField.value.trim(),
            website = websiteField.value,
            street = streetField.value,
            street2 = street2Field.value,
            city = cityField.value,
            state = stateField.value,
            zipCode = zipField.value,
            taxId = taxIdField.value,
            licenseNumber = licenseNumberField.value,
            certifications = certificationsField.value,
            insuranceInfo = insuranceInfoField.value,
            venmoHandle = venmoField.value,
            zelleHandle = zelleField.value,
            cashAppHandle = cashAppField.value,
            paypalHandle = paypalField.value,
            cashPaymentDetail = "",
            checkPaymentDetail = "",
            invoiceAdditionalProcessorText = additionalProcessorValue,
            invoiceAdditionalPaymentDetailText = additionalDetailValue,
            showLogoOnDocuments = showLogo,
            showBusinessNameOnDocuments = showBusinessName,
            showOwnerNameOnDocuments = showOwnerName,
            showTaxIdOnDocuments = showTaxId,
            showLicenseOnDocuments = showLicense,
            showCertificationsOnDocuments = showCertifications,
            showInsuranceOnDocuments = showInsurance,
            showAddressOnDocuments = showAddress,
            showEmailOnDocuments = showEmail,
            showPhoneOnDocuments = showPhone,
            showWebsiteOnDocuments = showWebsite,
            showVenmoOnDocuments = showVenmo,
            showZelleOnDocuments = showZelle,
            showCashAppOnDocuments = showCashApp,
            showPaypalOnDocuments = showPaypal,
            showCashPaymentOnDocuments = showCashPayment,
            showCheckPaymentOnDocuments = showCheckPayment,
            showInvoiceAdditionalProcessorOnDocuments = showAdditionalProcessor,
            showInvoiceAdditionalPaymentDetailOnDocuments = showAdditionalDetail,
            documentFinePrint = documentFinePrintField.value,
            documentShowSalesTaxLine = showSalesTaxLine,
            documentShowQuoteValidity = showQuoteValidity
        )
    }
}
