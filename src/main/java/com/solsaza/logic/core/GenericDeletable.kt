/*
 * A plain Deletable carrying only an id and a type, as used by purgeEntity.
 */
package com.solsaza.logic.core

data class GenericDeletable(
    override val internalId: String,
    override val type: EntityType
) : Deletable
