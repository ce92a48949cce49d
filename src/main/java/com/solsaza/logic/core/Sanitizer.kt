/*
 * Builds a plain-text diagnostic summary from a string map, showing values only for ST_ and VER_
 * keys and masking every other value.
 */
package com.solsaza.logic.core

object Sanitizer {
    fun getSanitizedSummary(registry: Map<String, String>): String {
        // Branch order matters: ST_CLIENT_ID hits the CLIENT test first and is redacted even
        // though it starts with ST_.
        val safeData = registry.map { (key, value) ->
            when {
                key.contains("CLIENT") || key.contains("ADDRESS") -> "$key: [REDACTED_FOR_PRIVACY]"
                key.contains("RATE") || key.contains("TAX") -> "$key: [REDACTED_FINANCIAL_SETTING]"
                key.startsWith("ST_") || key.startsWith("VER_") -> "$key: $value"
                else -> "$key: [HIDDEN]"
            }
        }.joinToString("\n")

        return """
            --- N78-Ops SYSTEM DIAGNOSTIC ---
            App Version: 2026.03.29
            Device: Mobile Standalone
            --- REGISTRY SNAPSHOT ---
            %s
            ----------------------------------
        """.trimIndent().format(safeData)
    }
}
