/*
 * Fills businessGeo with coordinates for the business profile address when asked, geocoding on the
 * Default dispatcher.
 */
package com.solsaza.ui.screens

import androidx.compose.runtime.MutableState
import com.solsaza.logic.PdfService
import com.solsaza.logic.ProfileManager
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun businessGeoLoader(
    needsBusinessGeo: Boolean,
    pdfService: PdfService,
    businessGeo: MutableState<Pair<Double, Double>?>,
) {
    if (needsBusinessGeo) {
        val prof = ProfileManager.profile
        // If street or city is blank, it skips geocoding and leaves businessGeo unchanged.
        if (prof.street.isNotBlank() && prof.city.isNotBlank()) {
            val streetPart = listOf(prof.street.trim(), prof.street2.trim())
                .filter { it.isNotBlank() }
                .joinToString(", ")
            val geo = withContext(Dispatchers.Default) {
                businessGeocode(pdfService, streetPart, prof)
            }
            // A null geocode result is stored too, replacing any earlier value.
            businessGeo.value = geo
        }
    }
}
