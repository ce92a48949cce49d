/*
 * Stores the tax-delivery matrix as JSON under one registry key; save writes every field,
 * including defaults, so load can read it back.
 */
package com.solsaza.logic.billing

import com.solsaza.logic.RegistryManager
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TaxDeliveryMatrixStore {
    private val json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    fun load(registry: RegistryManager?): TaxDeliveryMatrix {
        val raw = registry?.loadData("RT_TAX_DELIVERY_MATRIX") ?: return TaxDeliveryMatrix()
        if (raw.isBlank()) return TaxDeliveryMatrix()
        // Any decode failure yields a default matrix, which is disabled, so callers fall back to
        // their flat rate.
        return runCatching { json.decodeFromString<TaxDeliveryMatrix>(raw) }.getOrElse { TaxDeliveryMatrix() }
    }

    fun save(registry: RegistryManager?, matrix: TaxDeliveryMatrix) {
        registry?.saveData("RT_TAX_DELIVERY_MATRIX", json.encodeToString(matrix))
    }
}
