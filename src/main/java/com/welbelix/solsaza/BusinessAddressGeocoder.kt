package com.welbelix.solsaza

import android.content.Context
import android.location.Geocoder
import com.solsaza.logic.BusinessProfile
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a **business** (or any) free-text address into latitude/longitude coordinates.
 * The blocking geocode call runs on [Dispatchers.IO].
 */
object BusinessAddressGeocoder {

    /**
     * @param query Free-text address (usually [BusinessProfile.fullAddress]).
     * @return Latitude/longitude pair, or `null` for a blank query, no Geocoder backend, no match,
     * out-of-range coordinates or a geocoder error.
     */
    suspend fun geocodeFromQuery(context: Context, query: String): Pair<Double, Double>? =
        withContext(Dispatchers.IO) {
            // Surrounding whitespace is dropped first, so an all-whitespace query counts as blank
            // and never reaches the geocoder.
            val q = query.trim()
            if (q.isEmpty()) return@withContext null
            // Some devices ship without a geocoding backend, and the lookup would then have
            // nothing to call.
            if (!Geocoder.isPresent()) return@withContext null
            try {
                val geocoder = Geocoder(context.applicationContext, Locale.getDefault())
                // The synchronous overload is deprecated from API 33 but still blocks, which is
                // acceptable on the IO dispatcher.
                @Suppress("DEPRECATION")
                val hit = geocoder.getFromLocationName(q, 1)?.firstOrNull() ?: return@withContext null
                val lat = hit.latitude
                val lng = hit.longitude
                // Out-of-range values are treated as no match rather than passed on.
                if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return@withContext null
                lat to lng
            } catch (_: Exception) {
                null
            }
        }

    /** Convenience: geocode [BusinessProfile.fullAddress]. */
    suspend fun geocode(context: Context, profile: BusinessProfile): Pair<Double, Double>? =
        geocodeFromQuery(context, profile.fullAddress)
}
