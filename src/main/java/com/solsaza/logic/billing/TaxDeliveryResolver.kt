/*
 * Picks a sales tax rate from the zone that contains a client's coordinates, measuring
 * great-circle distance in miles from each zone's center. That center is either stored on the zone
 * or taken from the business location. Zones with no positive radius, an unusable center or an
 * unknown jurisdiction are skipped, and when none remain the caller's fallback rate is returned.
 */
package com.solsaza.logic.billing

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object TaxDeliveryResolver {

    private fun toRadians(degrees: Double): Double = Math.PI * degrees / 180.0

    /** Great-circle distance in miles. */
    fun haversineMiles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val rLat1 = toRadians(lat1)
        val rLat2 = toRadians(lat2)
        val dLat = toRadians(lat2 - lat1)
        val dLon = toRadians(lon2 - lon1)
        val a =
            sin(dLat / 2) * sin(dLat / 2) +
                cos(rLat1) * cos(rLat2) * sin(dLon / 2) * sin(dLon / 2)
        // Clamping a to 0..1 keeps floating-point rounding from handing sqrt a negative or
        // over-one value, which would make the distance NaN.
        val c = 2 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt(1 - a.coerceIn(0.0, 1.0)))
        return EARTH_RADIUS_MILES * c
    }

    private const val EARTH_RADIUS_MILES = 3958.7613

    /**
     * Resolves sales tax rate (decimal).
     * - When disabled, without zones, or client coordinates missing or out of range: [fallbackRate].
     * - Otherwise the smallest-radius zone containing the order location wins; ties broken by sort order.
     */
    fun resolveSalesTaxRate(
        matrix: TaxDeliveryMatrix,
        clientLat: Double?,
        clientLng: Double?,
        fallbackRate: Double,
        businessLat: Double? = null,
        businessLng: Double? = null,
    ): Double {
        if (!matrix.enabled || matrix.zones.isEmpty() || clientLat == null || clientLng == null) {
            return fallbackRate
        }
        if (clientLat !in -90.0..90.0 || clientLng !in -180.0..180.0) return fallbackRate
        val bl = businessLat
        val bln = businessLng
        // Zones centered on the business address are skipped unless both business coordinates are
        // present and in range.
        val businessOk = bl != null && bln != null && bl in -90.0..90.0 && bln in -180.0..180.0
        val jMap = matrix.jurisdictions.associateBy { it.id }
        val candidates =
            matrix.zones.mapNotNull { zone ->
                if (zone.radiusMiles <= 0.0) return@mapNotNull null
                val (cLat, cLng) =
                    if (zone.centerFromBusinessAddress) {
                        if (!businessOk) return@mapNotNull null
                        // The !! cannot throw here because businessOk already checked both values
                        // for null.
                        bl!! to bln!!
                    } else {
                        zone.centerLatitude to zone.centerLongitude
                    }
                if (cLat !in -90.0..90.0 || cLng !in -180.0..180.0) return@mapNotNull null
                val dist = haversineMiles(clientLat, clientLng, cLat, cLng)
                if (dist > zone.radiusMiles) return@mapNotNull null
                val jur = jMap[zone.jurisdictionId] ?: return@mapNotNull null
                Triple(zone, dist, jur)
            }
        if (candidates.isEmpty()) return fallbackRate
        // For example, a client inside both a 5-mile zone and a 10-mile zone gets the 5-mile
        // zone's rate. Two 5-mile zones are decided by the lower sortOrder, and on a full tie
        // minWith keeps the one listed first.
        val best =
            candidates.minWith(
                compareBy<Triple<DeliveryTaxZone, Double, TaxJurisdictionEntry>>(
                    { it.first.radiusMiles },
                    { it.first.sortOrder },
                ),
            )
        return best.third.salesTaxRate
    }
}
