/*
 * Mutable record of an id, a description and an operational flag that defaults to true.
 */
package com.solsaza.core

data class ProtoUtility(
    val id: String,
    val description: String,
    var isOperational: Boolean = true,
)
