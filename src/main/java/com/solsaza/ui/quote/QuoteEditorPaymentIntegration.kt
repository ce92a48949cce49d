/*
 * Groups the payment fields of a Quote so that undo and redo can save and restore them as one
 * unit. Capture reads fifteen fields into a snapshot, and apply writes the same fifteen back
 * through copy, leaving every other quote field as it is. The two field lists must stay in step,
 * because a field added to only one of them would not round-trip. Clearing payments is handed to
 * QuotePaymentState.voidSettlement along with a timestamp string.
 */
package com.solsaza.ui.quote

import com.solsaza.logic.billing.Quote

/**
 * Captures and restores the payment cluster of a quote together for undo/redo.
 */
internal object QuoteEditorPaymentIntegration {
  /**
   * Reads each payment field straight from the quote with no conversion, so a later apply puts
   * back the same values.
   */
  fun capturePaymentUndoFields(quote: Quote): QuoteLifecycleUndoSnapshotPaymentFields =
    QuoteLifecycleUndoSnapshotPaymentFields(
      isPaid = quote.isPaid,
      isRefunded = quote.isRefunded,
      amountReceived = quote.amountReceived,
      amountRefunded = quote.amountRefunded,
      paymentLedger = quote.paymentLedger,
      refundLedger = quote.refundLedger,
      refundedAt = quote.refundedAt,
      balanceDueBy = quote.balanceDueBy,
      lastPaymentReceivedAt = quote.lastPaymentReceivedAt,
      depositReceivedAt = quote.depositReceivedAt,
      paidAt = quote.paidAt,
      receiptIssuedAt = quote.receiptIssuedAt,
      receiptNumber = quote.receiptNumber,
      receiptSentToCustomerAt = quote.receiptSentToCustomerAt,
      paymentTransactionId = quote.paymentTransactionId
    )

  /**
   * Edits made since capture outside the payment fields, such as line items, survive the restore
   * because copy replaces only these fields.
   */
  fun applyPaymentUndoFields(
    quote: Quote,
    fields: QuoteLifecycleUndoSnapshotPaymentFields
  ): Quote =
    quote.copy(
      isPaid = fields.isPaid,
      isRefunded = fields.isRefunded,
      amountReceived = fields.amountReceived,
      amountRefunded = fields.amountRefunded,
      paymentLedger = fields.paymentLedger,
      refundLedger = fields.refundLedger,
      refundedAt = fields.refundedAt,
      balanceDueBy = fields.balanceDueBy,
      lastPaymentReceivedAt = fields.lastPaymentReceivedAt,
      depositReceivedAt = fields.depositReceivedAt,
      paidAt = fields.paidAt,
      receiptIssuedAt = fields.receiptIssuedAt,
      receiptNumber = fields.receiptNumber,
      receiptSentToCustomerAt = fields.receiptSentToCustomerAt,
      paymentTransactionId = fields.paymentTransactionId
    )

  /** Full settlement reset. */
  fun clearRecordedPayments(quote: Quote, voidedAtIso: String): Quote =
    com.solsaza.logic.financial.QuotePaymentState.voidSettlement(quote, voidedAtIso)
}
