/*
 * Groups one catalog form's six field values into a private data class with value equality.
 */
package com.welbelix.solsaza.ui

private data class CatalogFormBaseline(
    val name: String,
    val price: String,
    val unitCost: String,
    val desc: String,
    val taxable: Boolean,
    val category: String,
)
