/*
 * Turns payment milestones into draft rows, formatting amounts for input and inferring any missing
 * due rule.
 */
package com.solsaza.logic.billing

import com.solsaza.logic.model.Money

fun PaymentMilestone.toDraftRow(): MilestoneDraftRow = MilestoneDraftRow(
    id = id,
    label = label,
    amount = Money.formatForInput(amount),
    paidAt = paidAt,
    dueRule = dueRule ?: MilestoneDueTiming.inferDueRule(id, 0, 1),
    dueDate = dueDate.orEmpty(),
)

/**
 * Re-infers a missing rule from the real position, since the single-row version assumes index 0 of
 * 1, which yields ON_COMPLETION.
 */
fun List<PaymentMilestone>.toDraftRows(): List<MilestoneDraftRow> =
    mapIndexed { index, milestone ->
        milestone.toDraftRow().copy(
            dueRule = milestone.dueRule ?: MilestoneDueTiming.inferDueRule(
                milestoneId = milestone.id,
                index = index,
                milestoneCount = size,
            ),
        )
    }
