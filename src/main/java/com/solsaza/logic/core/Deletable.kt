/*
 * Identifies an entity for purging by its id and type.
 */
package com.solsaza.logic.core

interface Deletable {
    val internalId: String
    val type: EntityType
}
