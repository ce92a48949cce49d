/*
 * Holds the raw text of the quick client wizard and derives trimmed values and readiness flags.
 * Every property is a getter, so each read recomputes from the four stored strings. Saving needs a
 * contact name that passes PersonNameValidation plus a valid phone, while email and company name
 * play no part in readiness.
 */
package com.solsaza.logic.onboarding

import com.solsaza.logic.EmailValidation
import com.solsaza.logic.PersonNameValidation
import com.solsaza.logic.PhoneNumberFormat

/** Quick client wizard fields - pure Kotlin. */
data class QuickClientDraft(
    val contactName: String = "",
    val phone: String = "",
    val email: String = "",
    val companyName: String = "",
) {
    val contactNameTrimmed: String get() = contactName.trim()
    val emailTrimmed: String get() = email.trim()
    val phoneDigits: String get() = PhoneNumberFormat.nanpDigitsStored(phone)
    val companyNameTrimmed: String get() = companyName.trim()

    val hasContactName: Boolean get() = contactNameTrimmed.isNotEmpty()

    /**
     * Checks the stored-digit form for emptiness first, then passes the raw input to the NANP
     * check.
     */
    val hasValidPhone: Boolean
        get() = phoneDigits.isNotEmpty() && PhoneNumberFormat.isValidNanpRequired(phone)

    val hasValidEmail: Boolean
        get() = emailTrimmed.isNotEmpty() && EmailValidation.isValid(emailTrimmed)

    /** Name + valid phone - required to save. */
    val isReadyToSave: Boolean
        get() = hasContactName && PersonNameValidation.isValid(contactNameTrimmed) && hasValidPhone

    /** At least one valid contact channel. */
    val hasValidContactChannel: Boolean get() = hasValidPhone

    /**
     * Company name is left out, so a draft holding only a company name does not count as partially
     * filled.
     */
    val isPartiallyFilled: Boolean
        get() =
            contactNameTrimmed.isNotEmpty() ||
                phoneDigits.isNotEmpty() ||
                emailTrimmed.isNotEmpty()
}
