/*
 * Serializable record of a named, typed client asset whose status defaults to "ACTIVE".
 */
package com.solsaza.logic

import kotlinx.serialization.Serializable

@Serializable
data class ClientAsset(
    val id: String,
    val name: String,
    val type: String,
    val status: String = "ACTIVE",
)
