/*
 * Builds one address line from street, city, state and zip, and asks pdfService to geocode it.
 */
package com.solsaza.ui.screens

import com.solsaza.logic.BusinessProfile
import com.solsaza.logic.PdfService
import kotlin.Pair

internal suspend fun businessGeocode(pdfService: PdfService, streetPart: String, prof: BusinessProfile): Pair<Double, Double>? =
    pdfService.geocodeAddress("$streetPart, ${prof.city}, ${prof.state} ${prof.zipCode}")
