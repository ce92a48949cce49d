/*
 * Serializable choice between an individual client and a company client.
 */
package com.solsaza.logic

import kotlinx.serialization.Serializable

@Serializable
enum class ClientType {
    INDIVIDUAL,
    COMPANY,
}
