/*
 * Chooses one recommended next action for a quote, or null when none applies. getNextLogicalAction
 * asks QuoteStatusRegistry for the status and hands it, the quote and a day key to
 * mapQuoteStatusToAction. That method checks the milestone pipeline first and only then maps the
 * status. For unpaid states it asks OverdueAccountsEngine whether the quote should be chased.
 */
package com.solsaza.logic

import com.solsaza.logic.ar.OverdueAccountsEngine
import com.solsaza.logic.billing.MilestonePipelineStatus
import com.solsaza.logic.billing.MilestoneStatusRegistry
import com.solsaza.logic.billing.PartialPaymentLogic
import com.solsaza.logic.billing.Quote
import kotlinx.datetime.LocalDate

/**
 * Single resolver for the “next recommended quote action” contract.
 */
object QuoteLifecycleActionRegistry {
    /**
     * Resolves the one recommended follow-up for a quote from deterministic rules.
     *
     * @param todayKey ISO-8601 calendar day for overdue checks; defaults to [OverviewHubEngine.todayDateKey].
     */
    fun getNextLogicalAction(
        quote: Quote,
        todayKey: String = OverviewHubEngine.todayDateKey(),
    ): QuoteLifecycleActionType? = mapQuoteStatusToAction(QuoteStatusRegistry.getQuoteStatus(quote), quote, todayKey)

    private fun mapQuoteStatusToAction(
        status: QuoteStatus,
        quote: Quote,
        todayKey: String,
    ): QuoteLifecycleActionType? {
        // The milestone pipeline wins over quote status: a quote in any status whose pipeline
        // reads DEPOSIT_REQUESTED gets RECORD_DEPOSIT.
        when (MilestoneStatusRegistry.currentStatus(quote)) {
            MilestonePipelineStatus.DEPOSIT_REQUESTED -> return QuoteLifecycleActionType.RECORD_DEPOSIT
            MilestonePipelineStatus.BALANCE_DUE -> return QuoteLifecycleActionType.REQUEST_BALANCE
            else -> Unit
        }

        // A blank or unparseable todayKey yields null, which turns off every overdue test below,
        // so those branches fall through to their else action.
        val today = parseIsoDateOrNull(todayKey)
        return when (status) {
            QuoteStatus.DRAFT -> QuoteLifecycleActionType.LOCK_QUOTE
            QuoteStatus.LOCKED -> QuoteLifecycleActionType.SHARE_HTML
            QuoteStatus.SENT ->
                when {
                    // A sent quote that was edited afterwards is reshared before any chase, even
                    // when it is overdue.
                    quote.isModifiedSinceSent -> QuoteLifecycleActionType.SHARE_HTML
                    today != null && OverdueAccountsEngine.isOverdueForChase(quote, today) ->
                        QuoteLifecycleActionType.CHASE_PAYMENT
                    else -> QuoteLifecycleActionType.SHARE_HTML
                }
            QuoteStatus.APPROVED -> QuoteLifecycleActionType.SET_SCHEDULE_DATE
            QuoteStatus.SCHEDULED -> null
            QuoteStatus.COMPLETED -> QuoteLifecycleActionType.FINAL_INVOICE
            QuoteStatus.PARTIAL_PAID ->
                when {
                    // A partly paid quote with no invoice sent gets FINAL_INVOICE ahead of any
                    // chasing.
                    quote.invoiceSentAt == null -> QuoteLifecycleActionType.FINAL_INVOICE
                    today != null && OverdueAccountsEngine.isOverdueForChase(quote, today) ->
                        QuoteLifecycleActionType.CHASE_PAYMENT
                    else -> QuoteLifecycleActionType.RECORD_PAYMENT
                }
            QuoteStatus.INVOICE_SENT ->
                when {
                    today != null && OverdueAccountsEngine.isOverdueForChase(quote, today) ->
                        QuoteLifecycleActionType.CHASE_PAYMENT
                    else -> QuoteLifecycleActionType.RECORD_PAYMENT
                }
            // A paid quote suggests a refund only when PartialPaymentLogic allows one.
            QuoteStatus.PAID -> if (PartialPaymentLogic.isRefundable(quote)) QuoteLifecycleActionType.RECORD_REFUND else null
            // With no else branch, this when must name every QuoteStatus, so a new status needs a
            // branch here.
            QuoteStatus.REFUNDED,
            QuoteStatus.DECLINED,
            QuoteStatus.EXPIRED,
            -> null
        }
    }

    /** Trimmed ISO date, or null when blank or unparseable. */
    private fun parseIsoDateOrNull(raw: String?): LocalDate? =
        raw
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
}
