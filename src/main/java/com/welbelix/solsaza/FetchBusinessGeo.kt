package com.welbelix.solsaza

import androidx.compose.runtime.MutableState

import com.solsaza.logic.PdfService
import com.solsaza.logic.ProfileManager

/**
 * Geocodes the business profile address into [businessGeo] when [needsBusinessGeo] is set
 * and the profile has a street and city.
 */
suspend fun fetchBusinessGeo(
    needsBusinessGeo: Boolean,
    pdfService: PdfService,
    businessGeo: MutableState<Pair<Double, Double>?>,
) {
    if (needsBusinessGeo) {
        val bp = ProfileManager.profile
        if (bp.street.isNotBlank() && bp.city.isNotBlank()) {
            // Blank parts are dropped before joining, so an empty street2 leaves no trailing
            // comma. For example, "12 Main St" and "" give "12 Main St".
            val biz1 = listOf(bp.street.trim(), bp.street2.trim()).filter { it.isNotBlank() }.joinToString(", ")
            val full = "$biz1, ${bp.city}, ${bp.state} ${bp.zipCode}"
            val coords = pdfService.geocodeAddress(full)
            // Whatever geocodeAddress returns is stored as is.
            businessGeo.value = coords
        }
    }
}
