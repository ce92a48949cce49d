/*
 * Snapshot of catalog form fields, with price and cost held as text.
 */
package com.solsaza.ui.screens

private data class CatalogFormBaseline(
    val name: String,
    val price: String,
    val unitCost: String,
    val desc: String,
    val taxable: Boolean,
    val category: String,
)
