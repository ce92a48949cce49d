/*
 * Serializable record of one client, holding address, contact, billing, quote, asset, lead and
 * archive data, plus computed properties derived from those fields. The computed properties are
 * getters, so they reflect the current fields and list contents on every read.
 */
package com.solsaza.logic

import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money
import kotlinx.serialization.Serializable

@Serializable
data class BusinessClient(
    val id: String,
    val name: String,
    val companyName: String = "",
    val clientType: ClientType = ClientType.INDIVIDUAL,
    
    val street: String = "",
    val street2: String = "",
    val city: String = "",
    val state: String = "",
    val zipCode: String = "",
    
    val contact: String,
    val email: String,
    val preferredContactMethod: ContactMethod = ContactMethod.UNKNOWN,
    
    val totalOwed: Money = Money.zero(),
    val qbCustomerKey: String = "",
    val quotes: MutableList<com.solsaza.logic.billing.Quote> = mutableListOf(),
    val assets: MutableList<ClientAsset> = mutableListOf(),
    val customerSince: String? = null,
    val customerNotes: String = "",
    val businessNotes: String = "",
    val isLead: Boolean = false,
    val leadStatus: LeadStatus = LeadStatus.NEW,
    /** Optional intended visit/service date. */
    val leadVisitDate: String? = null,
    /**
     * Recurrence rule for this lead's visit.
     */
    val leadVisitRecurrenceRule: String? = null,
    /**
     * Marks the record as archived.
     */
    val isArchived: Boolean = false,
    val jobPhotos: List<JobPhotoRef> = emptyList(),
    val showAddressOnQuotes: Boolean = true,
    val showPhoneOnQuotes: Boolean = true,
    val showEmailOnQuotes: Boolean = true
) {
    /**
     * The company name is used only for COMPANY clients whose companyName is not blank; otherwise
     * the person's name is used.
     */
    val displayName: String
        get() = if (clientType == ClientType.COMPANY && companyName.isNotBlank()) companyName else name

    /**
     * Only a blank street2 is dropped. Other blank fields still leave their separators, so "1
     * Main", "Reno", "NV", "89501" gives "1 Main\nReno, NV 89501".
     */
    val address: String
        get() = "$street${if (street2.isNotBlank()) "\n$street2" else ""}\n$city, $state $zipCode"

    /**
     * Single-line query for geocoding the service location, built from the
     * structured address fields (street + optional unit, city, state, zip).
     *
     * Returns an empty string when there isn't enough information to attempt a lookup
     * (missing street).
     */
    val serviceLocationGeocodeQuery: String
        get() {
            if (street.isBlank()) return ""
            val parts = mutableListOf<String>()
            parts += street.trim()
            if (street2.isNotBlank()) parts += street2.trim()
            // Trimming state plus zip removes the stray space when either is blank. For example,
            // state "NV" with an empty zip gives "NV", and a blank city is filtered out, so this
            // line is just "NV".
            val cityLine = listOf(city.trim(), "${state.trim()} ${zipCode.trim()}".trim())
                .filter { it.isNotBlank() }
                .joinToString(", ")
            if (cityLine.isNotBlank()) parts += cityLine
            return parts.joinToString(", ")
        }
    
    /**
     * Folds each quote's grandTotal onto a zero start, so an empty list yields zero.
     */
    val totalQuoteValue: Money
        get() = quotes.fold(Money.zero()) { acc, quote -> acc + quote.grandTotal }

    /**
     * A blank or whitespace-only key falls back to the client id.
     */
    val effectiveQbCustomerKey: String
        get() = qbCustomerKey.ifBlank { id }
}
