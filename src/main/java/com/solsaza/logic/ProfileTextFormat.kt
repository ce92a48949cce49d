/*
 * Normalizes business profile and client records before saving: names, IDs and address lines are
 * title-cased word by word, while state, email, phone and currency each get their own rule. Both
 * record normalizers copy the record, pass its fields through titleCaseWords, addressLineClean or
 * another formatter, and then cap their lengths. A segment keeps its casing when it has a
 * lowercase letter and also an uppercase letter past its first character.
 */
package com.solsaza.logic

import com.solsaza.logic.address.UsAddressValidation
import java.util.Locale

/**
 * Saved with business profile — word-wise Title Case for names and addresses (not all-caps).
 */
object ProfileTextFormat {
    /**
     * Collapses runs of whitespace into single spaces and cases each hyphen-separated part on its
     * own, e.g. "  acme   SubT3ch-TOOLS " becomes "Acme SubT3ch-Tools"; blank input gives an empty
     * string.
     */
    fun titleCaseWords(s: String): String {
        val t = s.trim()
        if (t.isEmpty()) return ""
        return t.split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ") { word ->
                word.split('-').joinToString("-") { segment ->
                    titleCaseSegmentPreservingMixedCase(segment)
                }
            }
    }

    /**
     * Title-cases casual input (`ACME`, `acme`) but does not rewrite compound segments that already
     * contain mixed case inside the slug, e.g. `SubT3ch`, avoiding accidental loss of intent.
     */
    private fun titleCaseSegmentPreservingMixedCase(segment: String): String {
        // Empty segments come from doubled or edge hyphens such as "a--b"; returning them
        // unchanged keeps every hyphen in place.
        if (segment.isEmpty()) return segment
        // The check is loose: "aCME" also counts as mixed case and is kept exactly as typed.
        if (hasInternalLetterCasingWorthPreserving(segment)) return segment

        // Lowercases the whole segment and then uppercases only its first character, so "3RD"
        // becomes "3rd".
        val lower = segment.lowercase()
        return lower.replaceFirstChar { ch -> ch.uppercaseChar() }
    }

    private fun hasInternalLetterCasingWorthPreserving(segment: String): Boolean {
        // Single characters never qualify, and neither does "Acme", because its only uppercase
        // letter is at index 0.
        if (segment.length < 2) return false
        val hasLower = segment.any { it.isLowerCase() }
        val hasUpperAfterFirst = segment.drop(1).any { it.isUpperCase() }
        return hasLower && hasUpperAfterFirst
    }

    /**
     * Custom receipt payment lines get text shaping, but `@` email addresses and
     * 10-digit NANP phone rows are kept intact.
     */
    private fun titleCaseInvoiceLineUnlessEmailOrPhone(raw: String): String {
        // The text is normalized, trimmed and cut to 120 characters before any test, so the checks
        // below see the stored text.
        val normalized = PaymentMethodIdFormat.normalizeInput(raw)
            .trim()
            .take(120)
        if (normalized.isEmpty()) return ""
        // Any '@' marks the line as an email, and casing is skipped.
        if (normalized.contains('@')) return normalized
        val digits = PhoneNumberFormat.nanpDigitsStored(normalized)
        // A phone row is kept verbatim only when its stored digit form has exactly 10 digits and
        // the raw text also passes the NANP check.
        if (digits.length == 10 && PhoneNumberFormat.isValidNanpOrBlank(normalized)) {
            return normalized
        }
        return titleCaseWords(normalized).take(120)
    }

    /**
     * Only trims and uppercases, e.g. " ca " becomes "CA"; the profile and client normalizers here
     * use UsAddressValidation for state instead.
     */
    fun formatStateRegion(s: String): String {
        val t = s.trim()
        if (t.isEmpty()) return ""
        return t.uppercase()
    }

    fun normalizeEmail(s: String): String =
        EmailValidation.sanitizeForValidation(s).lowercase()

    private fun addressLineClean(s: String): String =
        titleCaseWords(AddressLineText.sanitizeForStorage(s))

    /**
     * The additional texts are normalized first so their show flags depend on the cleaned text. A
     * flag that was on is turned off when its text ends up blank.
     */
    fun normalizeProfileFields(p: BusinessProfile): BusinessProfile {
        val additionalProcessorNorm = titleCaseInvoiceLineUnlessEmailOrPhone(p.invoiceAdditionalProcessorText)
        val additionalDetailNorm = titleCaseInvoiceLineUnlessEmailOrPhone(p.invoiceAdditionalPaymentDetailText)
        // Length caps are applied after cleanup and casing, so they bound the stored value; zip
        // code, website and fine print are only trimmed and capped.
        return p.copy(
            ownerName = titleCaseWords(p.ownerName).take(70),
            businessName = titleCaseWords(PathSafeText.stripWindowsForbidden(p.businessName).trim()).take(120),
            taxId = titleCaseWords(p.taxId).take(70),
            licenseNumber = titleCaseWords(p.licenseNumber).take(70),
            certifications = titleCaseWords(p.certifications).take(70),
            insuranceInfo = titleCaseWords(p.insuranceInfo).take(70),
            street = addressLineClean(p.street).take(120),
            street2 = addressLineClean(p.street2).take(120),
            city = addressLineClean(p.city).take(70),
            state = UsAddressValidation.canonicalUsStateForStorage(p.state),
            zipCode = p.zipCode.trim().take(12),
            email = normalizeEmail(p.email).take(120),
            phone = PhoneNumberFormat.nanpDigitsStored(p.phone),
            website = p.website.trim().take(120),
            currencyCode = normalizeCurrencyCode(p.currencyCode),
            documentFinePrint = p.documentFinePrint.trim().take(2000),
            // Cash/check detail text only switches its flag on; the text itself is cleared.
            cashPaymentDetail = "",
            showCashPaymentOnDocuments =
                p.showCashPaymentOnDocuments || p.cashPaymentDetail.trim().isNotBlank(),
            checkPaymentDetail = "",
            showCheckPaymentOnDocuments =
                p.showCheckPaymentOnDocuments || p.checkPaymentDetail.trim().isNotBlank(),
            invoiceAdditionalProcessorText = additionalProcessorNorm,
            showInvoiceAdditionalProcessorOnDocuments =
                p.showInvoiceAdditionalProcessorOnDocuments &&
                    additionalProcessorNorm.isNotBlank(),
            invoiceAdditionalPaymentDetailText = additionalDetailNorm,
            showInvoiceAdditionalPaymentDetailOnDocuments =
                p.showInvoiceAdditionalPaymentDetailOnDocuments &&
                    additionalDetailNorm.isNotBlank(),
        )
    }

    /**
     * Keeps the first three letters after uppercasing and falls back to USD when fewer remain,
     * e.g. " eur " and "euro" give "EUR", and "us$" gives "USD".
     */
    fun normalizeCurrencyCode(raw: String): String {
        val upper = raw.trim().uppercase()
        val letters = upper.filter { it.isLetter() }.take(3)
        return if (letters.length == 3) letters else "USD"
    }

    /**
     * Uses the same rules as the profile for the fields they share; contact is stored in NANP
     * digit form, and notes are only trimmed and capped at 1000.
     */
    fun normalizeClientFields(c: BusinessClient): BusinessClient =
        c.copy(
            name = titleCaseWords(c.name).take(70),
            companyName = titleCaseWords(PathSafeText.stripWindowsForbidden(c.companyName).trim()).take(120),
            street = addressLineClean(c.street).take(120),
            street2 = addressLineClean(c.street2).take(120),
            city = addressLineClean(c.city).take(70),
            state = UsAddressValidation.canonicalUsStateForStorage(c.state),
            contact = PhoneNumberFormat.nanpDigitsStored(c.contact),
            email = normalizeEmail(c.email).take(120),
            customerNotes = c.customerNotes.trim().take(1000),
            businessNotes = c.businessNotes.trim().take(1000),
        )
}
