/*
 * Immutable record of one transaction, with every field, amount included, held as text.
 */
package com.solsaza.models

data class Transaction(
    val id: String,
    val date: String,
    val category: String,
    val clientName: String,
    val amount: String,
    val memo: String
)
