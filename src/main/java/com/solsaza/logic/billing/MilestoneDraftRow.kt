/*
 * Editable milestone row keeping amount and due date as unparsed text.
 */
package com.solsaza.logic.billing

data class MilestoneDraftRow(
    val id: String,
    val label: String,
    val amountText: String,
    val paidAt: String? = null,
    val dueRule: MilestoneDueRule = MilestoneDueRule.ON_COMPLETION,
    val dueDateText: String = "",
) {
    /**
     * Blank paidAt counts as unpaid.
     */
    val isPaid: Boolean get() = !paidAt.isNullOrBlank()
}
