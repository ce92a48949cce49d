/*
 * Converts payment-method lists to and from JSON text, with both directions sharing one JSON
 * configuration and one list serializer.
 */
package com.solsaza.logic

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object InvoiceDesignerCodec {

    private val json = Json {
        // Stored JSON may carry extra keys; these are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    private val listSerializer = ListSerializer(DocumentPaymentMethod.serializer())

    fun paymentMethodsToJson(methods: List<DocumentPaymentMethod>): String =
        json.encodeToString(listSerializer, methods)

    /**
     * Any decode failure, such as malformed or blank input, returns an empty list rather than
     * throwing.
     */
    fun paymentMethodsFromJson(raw: String): List<DocumentPaymentMethod> = try {
        json.decodeFromString(listSerializer, raw.trim())
    } catch (_: Exception) {
        emptyList()
    }
}
