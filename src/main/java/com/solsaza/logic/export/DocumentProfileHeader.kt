/*
 * Extension functions on BusinessProfile that turn its fields into header text, honoring
 * showLicenseOnDocuments and showAddressOnDocuments; documentShowsCountryLine reuses the two
 * address functions.
 */
package com.solsaza.logic.export

import com.solsaza.logic.BusinessProfile

// Business profile fields shown in document headers.

fun BusinessProfile.documentBusinessNameOrFallback(): String =
    businessName.ifBlank { "N78-Ops Business" }

/**
 * Starts with a space so it can follow the name directly; for example, license " 123 " gives " NO#
 * 123".
 */
fun BusinessProfile.documentLicenseSuffix(): String =
    if (showLicenseOnDocuments && licenseNumber.isNotBlank()) {
        " NO# ${licenseNumber.trim()}"
    } else {
        ""
    }

fun BusinessProfile.documentAddressStreetLines(): List<String> {
    if (!showAddressOnDocuments) return emptyList()
    return buildList {
        val line1 = street.trim()
        val line2 = street2.trim()
        if (line1.isNotEmpty()) add(line1)
        if (line2.isNotEmpty()) add(line2)
    }
}

fun BusinessProfile.documentAddressCityStateZipLine(): String? {
    if (!showAddressOnDocuments) return null
    // Blank parts are skipped, so city "Austin", a blank state and zip "78701" give "Austin,
    // 78701"; if all are blank, the result is null.
    return listOf(city, state, zipCode)
        .filter { it.isNotBlank() }
        .joinToString(", ")
        .takeIf { it.isNotBlank() }
}

/** Country line only when some address line is shown. */
fun BusinessProfile.documentShowsCountryLine(): Boolean =
    showAddressOnDocuments &&
        (documentAddressStreetLines().isNotEmpty() || !documentAddressCityStateZipLine().isNullOrBlank())
