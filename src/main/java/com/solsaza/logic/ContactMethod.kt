/*
 * Serializable enumeration of contact channels, including an UNKNOWN value.
 */
package com.solsaza.logic

import kotlinx.serialization.Serializable

@Serializable
enum class ContactMethod {
    CALL, TEXT, EMAIL, UNKNOWN
}
