/*
 * Validates a BusinessProfile before saving and reports only the first problem found, as a "Note"
 * dialog from env.showErrorDialog. The checks run in a fixed order: required contact fields, then
 * optional field formats, then ProvisioningManager's mandatory-field test. The payment-handle
 * helper returns true when a value is rejected, which is the opposite of the other validators.
 * blankOptionalProfileFieldLabels is separate: it only lists empty optional fields and shows no
 * dialog.
 */
@file:JvmName("BusinessProfileSaveValidationKt")

package com.solsaza.ui.screens

import com.solsaza.logic.AddressLineText
import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.ClientAddressRules
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.OrganizationNameValidation
import com.solsaza.logic.PaymentMethodIdFormat
import com.solsaza.logic.PersonNameValidation
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.ProvisioningManager
import com.solsaza.logic.address.UsAddressValidation
import com.solsaza.ui.PlatformEnvironment

/**
 * Returns true only when all three stages pass. Every false result has already shown one dialog,
 * so callers need not show their own.
 */
fun validateBusinessProfileBeforeSave(env: PlatformEnvironment, profile: BusinessProfile): Boolean {
    if (!validateBusinessProfileRequiredContact(env, profile)) return false
    if (!validateOptionalProfileFieldFormats(env, profile)) return false
    // This generic message appears only when every specific check above passed but the
    // mandatory-field test still fails.
    if (ProvisioningManager.hasMandatoryProfileFields(profile)) return true
    env.showErrorDialog("Note", "Fix the issues on the form (red or invalid fields), then save again.")
    return false
}

private fun validateBusinessProfileRequiredContact(
    env: PlatformEnvironment,
    profile: BusinessProfile,
): Boolean {
    if (profile.ownerName.isBlank()) {
        env.showErrorDialog("Note", "Enter a contact name.")
        return false
    }
    if (!PersonNameValidation.isValid(profile.ownerName)) {
        env.showErrorDialog(
            "Note",
            "Enter a contact name (2–70 letters; spaces, hyphens, and apostrophes allowed).",
        )
        return false
    }
    // Both email checks use this trimmed copy, so leading or trailing spaces do not fail
    // validation. The phone is still checked before the email.
    val emailTrim = profile.email.trim()
    val phoneDigits = PhoneNumberFormat.nanpDigitsStored(profile.phone)
    // An empty stored-digit result gets its own message. A non-empty result still goes through the
    // required-number check below.
    if (phoneDigits.isEmpty()) {
        env.showErrorDialog("Note", "Enter a valid 10-digit US phone number.")
        return false
    }
    if (!PhoneNumberFormat.isValidNanpRequired(profile.phone)) {
        env.showErrorDialog("Note", "Enter a valid 10-digit US number.")
        return false
    }
    if (emailTrim.isEmpty()) {
        env.showErrorDialog("Note", "Enter your email address.")
        return false
    }
    if (!EmailValidation.isValid(emailTrim)) {
        env.showErrorDialog("Note", "Enter a valid email address.")
        return false
    }
    return true
}

private fun validateOptionalProfileFieldFormats(env: PlatformEnvironment, profile: BusinessProfile): Boolean {
    ClientAddressRules.partialAddressErrorOrNull(
        profile.street,
        profile.street2,
        profile.city,
        profile.state,
        profile.zipCode,
    )?.let {
        env.showErrorDialog("Note", it)
        return false
    }
    AddressLineText.validateClientStreetCityLengths(
        profile.street,
        profile.street2,
        profile.city,
    )?.let {
        env.showErrorDialog("Note", it)
        return false
    }
    if (!OrganizationNameValidation.isValidOrBlank(profile.businessName)) {
        env.showErrorDialog(
            "Note",
            "That business name is too long, uses unsupported characters, or is too short after cleanup.",
        )
        return false
    }
    // A blank ZIP or state skips its check, so an empty value never shows these two messages.
    if (profile.zipCode.isNotBlank() && !UsAddressValidation.isValidUsZipOrBlank(profile.zipCode)) {
        env.showErrorDialog("Note", "Enter a valid US ZIP code (5 digits or ZIP+4).")
        return false
    }
    if (profile.state.isNotBlank() && !UsAddressValidation.isValidUsStateOrBlank(profile.state)) {
        env.showErrorDialog("Note", "Enter a valid US state or DC.")
        return false
    }
    if (!validateProfilePaymentMethodIds(env, profile)) {
        return false
    }
    return true
}

private fun isEmailHandleInvalid(s: String): Boolean = PaymentMethodIdFormat.emailInvalidWhenContainsAt(s)

private fun isPhoneHandleInvalid(s: String): Boolean = PaymentMethodIdFormat.phoneInvalidWhenNanpSized(s)

/**
 * Returns true when the value is rejected and a dialog has been shown. The email check runs first,
 * so a value that fails both checks gets only the email message, with the label in front, for
 * example "Venmo: Enter a valid email address."
 */
private fun rejectPaymentHandle(env: PlatformEnvironment, label: String, value: String): Boolean {
    if (isEmailHandleInvalid(value)) {
        env.showErrorDialog("Note", "$label: Enter a valid email address.")
        return true
    }
    if (isPhoneHandleInvalid(value)) {
        env.showErrorDialog("Note", "$label: Enter a valid 10-digit US number.")
        return true
    }
    return false
}

/**
 * Checks the four app handles in list order, then the two additional invoice text fields, and
 * stops at the first rejection.
 */
private fun validateProfilePaymentMethodIds(env: PlatformEnvironment, profile: BusinessProfile): Boolean {
    val handles =
        listOf(
            "Venmo" to profile.venmoHandle,
            "Zelle" to profile.zelleHandle,
            "Cash App" to profile.cashAppHandle,
            "PayPal" to profile.paypalHandle,
        )
    for ((label, value) in handles) {
        if (rejectPaymentHandle(env, label, value)) return false
    }
    if (rejectPaymentHandle(env, "New Payment Processor", profile.invoiceAdditionalProcessorText)) return false
    if (rejectPaymentHandle(env, "Detail", profile.invoiceAdditionalPaymentDetailText)) return false
    return true
}

/**
 * Collects the labels of blank fields in a fixed order, and whitespace-only text counts as blank.
 * A profile with only businessName and email filled yields Business logo, Website, Street address,
 * City, State and ZIP code.
 */
fun blankOptionalProfileFieldLabels(profile: BusinessProfile): List<String> {
    val lines = ArrayList<String>()
    fun ArrayList<String>.addIfBlank(
        label: String,
        v: String,
    ) {
        if (v.isBlank()) add(label)
    }
    lines.addIfBlank("Business Name", profile.businessName)
    lines.addIfBlank("Business logo", profile.logoPath)
    lines.addIfBlank("Email", profile.email)
    lines.addIfBlank("Website", profile.website)
    lines.addIfBlank("Street address", profile.street)
    lines.addIfBlank("City", profile.city)
    lines.addIfBlank("State", profile.state)
    lines.addIfBlank("ZIP code", profile.zipCode)
    return lines
}
