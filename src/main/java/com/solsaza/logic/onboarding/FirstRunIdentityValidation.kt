/*
 * Checks a business profile's identity fields in a fixed order and reports only the first failure
 * as a string key; hasMandatoryIdentityFields turns that into a yes/no answer.
 */
package com.solsaza.logic.onboarding

import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.EmailValidation
import com.solsaza.logic.OrganizationNameValidation
import com.solsaza.logic.PersonNameValidation
import com.solsaza.logic.PhoneNumberFormat
import com.solsaza.logic.address.UsAddressValidation

/** Mandatory business identity fields for the first-run workspace gate. */
object FirstRunIdentityValidation {

    /** Returns a stable error key, or null when all mandatory fields are valid. */
    fun mandatoryFieldError(profile: BusinessProfile): String? {
        // A blank owner stops here with the required key, so the name-format check only sees
        // non-blank input.
        if (profile.ownerName.isBlank()) return "owner_required"
        if (!PersonNameValidation.isValid(profile.ownerName)) return "owner_invalid"

        // Business name is optional: it fails only when isValidOrBlank rejects it.
        if (!OrganizationNameValidation.isValidOrBlank(profile.businessName)) return "business_invalid"

        val phoneDigits = PhoneNumberFormat.nanpDigitsStored(profile.phone)
        // Empty stored digits mean no phone was given, so the required key is reported before any
        // format check.
        if (phoneDigits.isEmpty()) return "phone_required"
        if (!PhoneNumberFormat.isValidNanpRequired(profile.phone)) return "phone_invalid"

        val email = profile.email.trim()
        if (email.isEmpty()) return "email_required"
        if (!EmailValidation.isValid(email)) return "email_invalid"

        if (profile.state.isNotBlank() && !UsAddressValidation.isValidUsStateOrBlank(profile.state)) {
            return "state_invalid"
        }
        return null
    }

    fun hasMandatoryIdentityFields(profile: BusinessProfile): Boolean =
        mandatoryFieldError(profile) == null
}
