/*
 * Turns the quote editor's raw inputs into a display Quote, returned together with the parsed core
 * fields and the milestone list. from works in a fixed order: deriveCore parses grid rows and text
 * inputs, milestonesFromEditor prices draft milestones against a total built from that core, and
 * the current quote is then copied with both results. Quote fields the editor does not set carry
 * over from currentQuote.
 */
package com.solsaza.ui.quote

import com.solsaza.logic.billing.DepositScheduleLogic
import com.solsaza.logic.billing.DiscountType
import com.solsaza.logic.billing.LineItem
import com.solsaza.logic.billing.MilestoneDraftRow
import com.solsaza.logic.billing.PaymentMilestone
import com.solsaza.logic.billing.Quote
import com.solsaza.logic.model.Money

/**
 * Derives the in-memory editor [Quote] from the editor state: line-item mapping,
 * financial scalars, and milestones.
 */
data class QuoteEditorDerivedQuote(
  val displayQuote: Quote,
  val core: QuoteEditableCore,
  val paymentMilestones: List<PaymentMilestone>
) {
  companion object {
    fun from(
      currentQuote: Quote,
      gridItems: List<GridItem>,
      selectedDiscountType: DiscountType,
      paymentTerms: String,
      downPaymentPercentInput: String,
      showLogoOverride: Boolean?,
      milestonePaymentsEnabled: Boolean,
      milestoneRows: List<MilestoneDraftRow>
    ): QuoteEditorDerivedQuote {
      // The sales-tax flag comes from the quote's config rather than from any editor input, so the
      // core mirrors the current setting.
      val core = deriveCore(
        gridItems = gridItems,
        selectedDiscountType = selectedDiscountType,
        paymentTerms = paymentTerms,
        downPaymentPercentInput = downPaymentPercentInput,
        pricesIncludeSalesTax = currentQuote.config.pricesIncludeSalesTax,
        showLogoOverride = showLogoOverride
      )
      // Has to follow deriveCore, since milestone amounts depend on the edited items, discount
      // type and deposit percentage.
      val milestones =
        milestonesFromEditor(
          currentQuote = currentQuote,
          core = core,
          milestonePaymentsEnabled = milestonePaymentsEnabled,
          milestoneRows = milestoneRows
        )
      // Unlike the milestone snapshot, this copy also takes paymentTerms and showLogoOverride.
      val displayQuote = currentQuote.copy(
        items = core.items,
        discountType = core.discountType,
        paymentTerms = core.paymentTerms,
        downPaymentPercentage = core.downPaymentPercentage,
        showLogoOverride = showLogoOverride,
        paymentMilestones = milestones
      )
      return QuoteEditorDerivedQuote(displayQuote, core, milestones)
    }

    /**
     * Pure mapping from Compose grid state to [QuoteEditableCore].
     */
    fun deriveCore(
      gridItems: List<GridItem>,
      selectedDiscountType: DiscountType,
      paymentTerms: String,
      downPaymentPercentInput: String,
      pricesIncludeSalesTax: Boolean,
      showLogoOverride: Boolean?
    ): QuoteEditableCore {
      // Rows failing lineHasPersistableContent are dropped, so blank grid rows never become
      // LineItems. A quantity that does not parse, such as "" or "2x", becomes 1.0. Descriptions
      // are trimmed, then the first letter of each line is titlecased.
      val rows =
        gridItems
          .filter { it.lineHasPersistableContent() }
          .map { g ->
            LineItem(
              description = formatQuoteLineDescription(g.description.text.trim()),
              quantity = g.quantity.text.toDoubleOrNull() ?: 1.0,
              unitPrice = Money.parseFromInput(g.unitPrice.text),
              isTaxable = g.isTaxable,
              unitCost = Money.parseFromInput(g.unitCost.text)
            )
          }
      val terms = paymentTerms.trim()
      // Entered and stored as a percent, as Quote.downPaymentAmount reads it: "25" gives 25.0. Blank
      // or non-numeric input gives 0.0, and no range is enforced.
      val dep = downPaymentPercentInput.toDoubleOrNull() ?: 0.0
      return QuoteEditableCore(
        items = rows,
        discountType = selectedDiscountType,
        paymentTerms = terms,
        downPaymentPercentage = dep,
        pricesIncludeSalesTax = pricesIncludeSalesTax,
        showLogoOverride = showLogoOverride
      )
    }

    private fun milestonesFromEditor(
      currentQuote: Quote,
      core: QuoteEditableCore,
      milestonePaymentsEnabled: Boolean,
      milestoneRows: List<MilestoneDraftRow>
    ): List<PaymentMilestone> {
      // With milestones turned off, the quote's existing milestones are kept rather than cleared,
      // and milestoneRows is ignored.
      if (!milestonePaymentsEnabled) return currentQuote.paymentMilestones
      // Throwaway copy used only to read grandTotal with the edited items, discount type and
      // deposit percentage.
      val snapshotOnly =
        currentQuote.copy(
          items = core.items,
          discountType = core.discountType,
          downPaymentPercentage = core.downPaymentPercentage
        )
      // The same draft rows give different amounts whenever the edited lines change the grand
      // total.
      return DepositScheduleLogic.milestonesFromDraftRows(
        rows = milestoneRows,
        grandTotal = snapshotOnly.grandTotal
      )
    }
  }
}
