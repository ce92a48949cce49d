/*
 * Holds the fixed English strings for the quote editing, sending, payment, scheduling and profit
 * screens, plus PDF labels in the nested Pdf object. Most members are compile-time constants that
 * callers read directly. The functions only splice caller-supplied, already formatted strings into
 * templates, with no parsing, validation or localization. The only rounding happens in
 * Pdf.taxLabel, which turns a Double rate into a percentage through BigDecimal. Nothing here holds
 * state, so members can be read in any order from any thread.
 */
package com.solsaza.ui

import java.math.BigDecimal
import java.math.RoundingMode

/** User-facing copy for the quote screens and quote documents. */
object UiCopyQuote {
    /**
     * Labels for locking and unlocking a quote; the unlock dialog uses unlockForEditingTitle,
     * unlockForEditingBody and the short unlockConfirm button text as one set. The body uses a
     * typographic apostrophe, so matching it against a plain ASCII apostrophe fails.
     */
    const val finalizeLock = "Finalize & lock quote"
    const val unlockForEditing = "Edit quote"
    const val unlockConfirm = "Edit"
    const val unlockForEditingTitle = "Edit this quote?"
    const val unlockForEditingBody = "You can edit line items, discounts, and payment options. Tap Save when you’re done, then send an updated quote if needed."
    const val taxInclusiveModeHint = "Tax-inclusive pricing: Unit prices and line totals for taxable items include applicable sales tax. The sales tax amount is the tax component included in the prices above."
    /** Tax-inclusive pricing help dialog title. */
    const val taxInclusivePricingHelpTitle = "Tax-inclusive pricing"
    /** Content description for help (quote editor). */
    const val taxInclusivePricingHelpCd = "Help: tax-inclusive pricing"
    /** Shown on the quote document totals footer (PDF / print). */
    const val quoteTaxInclusiveFooterNote = "(in line prices)"
    /**
     * Short past-tense status words used as labels for job progress actions. markAsPaid holds the
     * same text as paidInFullOption, so changing one leaves the other unchanged.
     */
    const val markCustomerApproved = "Approved"
    const val openCalendarSchedule = "Scheduled"
    const val markAsPaid = "Paid in full"
    const val markPartialPaid = "Partial paid"
    const val markJobComplete = "Completed"
    const val markDeclined = "Declined"
    const val sendEmailReceiptHandoff = "Email receipt"
    const val quickPick = "Quick Pick"
    /** Accessibility label for the per-line Quick Pick action. */
    const val quickPickLineAction = "Quick pick for this line"
    /**
     * Copy for the quote details panel and its help dialog; the empty-timeline text applies when a
     * quote has no sent, approval or schedule entries.
     */
    const val clientDetails = "Quote details"
    const val clientDetailsHelpCd = "Help: quote timeline and Quick Pick"
    const val clientDetailsHelpDialogTitle = "Timeline & Quick Pick"
    const val clientDetailsHelpEmptyTimeline =
        "No sent, approval, or schedule history on this quote yet. Entries appear here as you move the job forward."
    /** Compact column labels for line item rows. */
    const val lineDescInline = "Desc"
    const val linePriceInline = "Price"
    const val lineTaxInline = "Taxable"
    const val lineQtyInline = "Qty"
    const val lineCostInline = "Cost"
    const val lineExtInline = "Ext"
    /** Quote/invoice email handoff button label. */
    const val emailButton = "Email"
    /** Progress labels while an email handoff is being prepared. */
    const val preparingEmailHandoff = "Preparing quote email…"
    const val preparingReceiptEmailHandoff = "Preparing receipt email…"
    const val preparingInvoiceEmailHandoff = "Preparing invoice email…"
    /**
     * Resend labels match the text-message resend labels further down character for character, so
     * a screen showing both cannot tell them apart by text alone.
     */
    const val resendEmailQuote = "Resend quote"
    const val resendEmailInvoice = "Resend invoice"
    const val resendEmailReceipt = "Resend receipt"
    const val save = "Save"
    const val saved = "Saved"
    const val doneEditing = "Done"
    const val addAnotherItem = "Add another item"
    const val confirmRemoveTitle = "Remove this line?"
    const val discardAndLeave = "Discard"
    const val builderTitle = "Quote"
    const val editFocusTopBarTitle = "Editing quote"
    const val lockButton = "Lock"
    /**
     * Pre-send blockers: the first names two missing conditions (client email and a saved quote),
     * the second only the unsaved quote.
     */
    const val deliveryNotReady = "Add client email and save the quote before sending."
    const val saveBeforeDelivery = "Save the quote before sending."
    const val emailOpenedWithoutPdf = "Email opened without the quote PDF attached. Wait for the document to finish preparing, then try Resend quote again."
    const val emailOpenedWithoutInvoicePdf =
        "Email opened without the invoice PDF attached. Wait for the document to finish preparing, then try Resend invoice again."
    /** Shown when the email app cannot be opened. */
    const val emailHandoffFailed = "Could not open email. Try again."
    /**
     * Fallback notice that announces a switch from a view link to a PDF attachment in the same
     * message.
     */
    const val hostedLinkUnavailablePdfFallback =
        "Could not create a secure view link (host unreachable or not configured). Opening email with a PDF instead."
    /** Shown after the view link is copied to the clipboard. */
    const val hostedLinkCopiedOpenGmail =
        "View link copied (starts with https://quoteview.example/q/v/). Open Gmail, paste into the message body, and send."
    /**
     * Follow-up instruction once a view link is on the clipboard; it asks the user to confirm
     * delivery in the mail app's Sent folder.
     */
    const val completeSendInGmail =
        "Link copied. In Gmail, confirm the body has the link, tap Send, and wait until it appears in Sent."
    const val discardUnsavedTitle = "Discard changes?"
    const val discardUnsavedBody = "You have unsaved edits. Leave without saving?"
    const val chooseDueDate = "Choose date"
    const val saveQuote = "Save quote"
    const val doneEditingQuote = "Save quote"
    const val editQuote = "Edit quote"
    const val duplicateAsNewQuote = "Duplicate as new quote"
    const val confirmDuplicateQuoteTitle = "Duplicate as new quote?"
    const val confirmDuplicateQuoteBody =
        "Creates a new draft with a fresh quote number, copying line items, terms, and milestones. This quote stays unchanged."

    /**
     * Plain template, e.g. "Q-12" gives "New quote Q-12 created."; the id is inserted as given.
     */
    fun duplicateAsNewQuoteSnackbar(newQuoteId: String) = "New quote $newQuoteId created."
    const val deleteQuote = "Delete quote"
    const val deleteQuoteTitle = "Delete quote?"

    /**
     * The two newline pairs leave a blank line between the question and the warning. An empty
     * warning still leaves the trailing blank lines.
     */
    fun deleteQuoteConfirmMessage(quoteId: String, warning: String) =
        "Delete quote $quoteId?\n\n$warning"
    /**
     * Terms text used when a quote has no payment terms of its own.
     */
    const val defaultTermsFallback = "Due on completion"
    const val paymentTerms = "Payment terms"
    /**
     * Both down-payment labels describe a percentage of the quote total; neither limits the value
     * to any range.
     */
    const val downPaymentPercent = "Down payment %"
    const val downPaymentFieldHint = "Down payment (% of quote total)"
    const val balanceDueByLabel = "Balance due by"
    const val partialPaymentOption = "Partial payment"
    const val paidInFullOption = "Paid in full"
    const val itemLabel = "Item"
    /** Line item field labels. */
    const val lineItemsSection = "Line items"
    const val lineDescription = "Description"
    const val linePriceUsd = "Price ($)"
    const val lineQty = "Quantity"
    const val lineQtyInvalid = "Enter a valid quantity."
    /**
     * Lock precondition message: at least one line must have a description or a price.
     */
    const val lockRequiresLineContent = "Add a description or price on at least one line before locking."
    /**
     * Quick Pick copy for users without a paid plan; the plan names appear only as text here.
     */
    const val quickPickLockedContentDescription = "Quick Pick (paid plan)"
    const val quickPickPaidPlanToast = "Quick Pick is included with Pro and Premium plans."
    const val itemCatalogEmpty = "No catalog items yet. Add items from Dashboard → Item Catalog, then come back here."
    /**
     * Explains that catalog unit cost serves only profit estimates on the quote, separate from
     * recorded expenses.
     */
    const val itemCatalogQuickPickHint =
        "When unlocked, tap the list icon on a line to fill description, price, your internal unit cost, and tax from your Item Catalog (Dashboard — Item Catalog). That cost is for estimating profit on the quote only—record what you actually paid under Expenses when you purchase."

    /** Totals labels. */
    const val subtotal = "Subtotal"
    /**
     * taxable is a single word, while lineTaxInline above holds the same word for the compact
     * column.
     */
    const val salesTaxLabel = "Sales tax"
    /** Shown when the quote is tax exempt. */
    const val taxExempt = "Tax-exempt"
    const val taxable = "Taxable"
    const val totalPrefix = "Total"
    /** Text message send actions. */
    const val textButton = "Text"
    /**
     * sendSmsReceipt and sendTextReceipt hold identical text, so either can be used where a
     * receipt text button is needed.
     */
    const val sendSmsQuote = "Text quote"
    const val sendSmsInvoice = "Text invoice"
    const val sendSmsReceipt = "Text receipt"
    const val sendTextReceipt = "Text receipt"
    const val resendTextQuote = "Resend quote"
    const val resendTextInvoice = "Resend invoice"
    const val resendTextReceipt = "Resend receipt"
    /** Email / print section — short labels for narrow buttons. */
    const val sendEmailQuote = "Email quote"
    const val sendEmailInvoice = "Email invoice"
    const val sendEmailReceipt = "Email receipt"
    /**
     * The visible button says Share PDF, while the content descriptions say Print, so
     * accessibility services announce a different action than the one shown.
     */
    const val printButton = "Share PDF"
    const val printQuoteContentDescription = "Print quote"
    const val printInvoiceContentDescription = "Print invoice"
    const val printReceiptContentDescription = "Print receipt"
    const val printChooserTitle = "Print with HP or another app…"
    const val printUnavailable = "Could not prepare the PDF for print. Try again in a moment, or use Email and print from the attachment."

    /** Quote PDF export failed. */
    const val pdfExportFailed = "Could not create the quote PDF. Try again in a moment."
    /** Hint shown in the PC quote editor. */
    const val pcEditorHint =
        "Enter at least one line item, then save to create your first quote on this PC."
    /**
     * Guidance for a first quote; the empty-email hint points to the client profile as the place
     * where the email is added.
     */
    const val firstQuoteEmailMissingHint = "This client has no email yet — add one on their profile before you save and send."
    const val firstQuoteGuideLead = "Enter a price, then tap Save in the top bar to finish the quote. Use Email quote (or the action bar) to send your first PDF."
    /**
     * Unlike the other chooser titles, this one ends in three ASCII dots instead of the single
     * ellipsis character.
     */
    const val smsQuoteChooserTitle = "Send quote via SMS..."
    const val receiptEmailChooserTitle = "Send receipt…"
    const val invoiceEmailChooserTitle = "Send invoice…"
    const val recordPaymentDialogTitle = "Record payment"
    const val paymentAmountLabel = "Payment amount"
    const val paymentMethodLabel = "Payment method"
    const val recordRefundDialogTitle = "Record refund"
    const val refundAmountLabel = "Refund amount"
    const val paymentMethodCash = "Cash"
    const val paymentMethodCreditCard = "Credit card"
    const val paymentMethodBankTransfer = "Bank transfer"
    const val paymentMethodUnspecified = "Not specified"
    /**
     * Three outcomes after a partial payment is saved: a prompt to send, an email failure, and an
     * email handoff that keeps the invoice number.
     */
    const val partialPaymentSavedTapSendInvoice =
        "Partial payment saved. Tap Send invoice below to email the updated balance."
    const val partialPaymentEmailHandoffFailed =
        "Partial payment saved. Could not open email — tap Send invoice below to try again."
    const val partialPaymentInvoiceHandoff =
        "Partial payment saved. Email opens with your updated invoice (same invoice number)."
    const val approvalPackButton = "Approval pack"
    const val approvalPackShareTitle = "Share approval pack…"
    const val approvalPackEmailSubject = "Quote — please review & approve"
    /**
     * Dialog offered on job completion, with send, attach-photos and skip choices.
     */
    const val sendInvoiceOnCompleteTitle = "Send invoice?"
    const val sendInvoiceOnCompleteBody =
        "Open your email app with a standalone HTML invoice for this job. You can attach job photos when available."
    const val sendInvoiceOnCompleteSend = "Send"
    const val sendInvoiceOnCompleteAttachPhotos = "Attach job photos"
    const val sendInvoiceOnCompleteSkip = "Skip"
    /**
     * The body refers to a calendar event prefixed "JOB:" on the cleared date; this file does not
     * remove any events.
     */
    const val unscheduleJobWarningTitle = "Remove from schedule?"
    const val unscheduleJobWarningBody =
        "This clears the job date in N78-Ops. If it finds a matching JOB: calendar event on that day, the app opens it next so you can delete it there. Calendar events cannot be removed silently from N78-Ops."
    const val unscheduleJobWarningContinue = "Clear & open calendar"
    const val scheduleClearedOpenCalendarHint =
        "In-app schedule was cleared. Open your calendar app and remove the job event if it’s still there."
    const val sendPrintQuote = "Share quote as PDF"
    const val jobProgressSection = "Job progress"
    const val approveToScheduleHint = "Approve quote to book a job date"
    const val scheduleJobCta = "Schedule this job."
    const val jobProgressChangeSnackbar = "Change saved."
    const val scheduleHandoffChangeSnackbar = "Schedule updated."
    /**
     * The 8 MB figure is only text; nothing here enforces a size limit.
     */
    const val jobPhotosForQuoteTitle = "Before / after pictures (for this quote)"
    const val jobPhotosForQuoteHelpCd = "Help: job photos on quotes"
    const val jobPhotosForQuoteSubtitle =
        "Saved on this device for this quote only (max 8 MB per photo) — not included in email, text, or PDF quotes. Share a photo yourself if you want the customer to see it."
    const val jobPhotosForQuoteEmpty = "No photos for this quote yet."

    /**
     * Revenue, cost, profit and tax set-aside labels for the estimate; estCost holds the same text
     * as profitabilityLinkedExpensesLabel.
     */
    const val estRevenue = "Est. revenue"
    /** Linked expenses for this quote. */
    const val estCost = "Linked expenses (this quote)"
    const val estNetProfit = "Est. net profit"
    const val taxBuffer = "Owner tax set-aside (planning)"
    const val advancedOptions = "Advanced options"
    const val appliedDiscount = "Applied discount"
    const val quoteRestoredToast = "Quote restored to active lists."
    /**
     * Copy for the margin section; the subtitle defines margin as quote total minus line costs and
     * linked expenses, excluding sales tax.
     */
    const val totalEstimate = "Total estimate"
    /** Profitability section — cost and margin for this quote. */
    const val profitabilityTitle = "Quote margin"
    const val profitabilityMarginHelpCd = "Help: quote margin"
    const val profitabilityPlanningSubtitle =
        "Quote total minus your line costs and expenses linked to this quote. Not invoice sales tax. Owner tax planning stays under Tax & pricing."
    const val profitabilityEstMarginLabel = "Est. margin"
    const val profitabilityLinkedExpensesLabel = "Linked expenses (this quote)"
    /** Sum of (your internal unit cost × qty) per line — not customer-facing price. */
    const val profitabilityLineItemCostsLabel = "Line item costs (your cost × qty)"

    /**
     * The caller supplies a whole number, e.g. 42 gives "42% of quote total" and -5 gives "-5% of
     * quote total"; no rounding happens here.
     */
    fun profitabilityMarginPctOfTotal(pct: Int) = "$pct% of quote total"

    /**
     * Timeline line templates; dates arrive already formatted, so the display format is decided by
     * the caller.
     */
    fun dateLine(date: String) = "Date: $date"
    fun quoteIdLine(id: String) = "Quote ID: $id"
    fun invoiceSentOn(date: String) = "Invoice sent: $date"
    fun sentOn(date: String) = "Sent: $date"
    fun declinedOn(date: String) = "Declined: $date"

    fun approvedOn(date: String) = "Approved: $date"

    fun scheduledOn(date: String) = "Scheduled: $date"
    fun completedOn(date: String) = "Completed: $date"
    fun paidOn(date: String) = "Paid in full: $date"

    /**
     * balance is an already formatted money string, e.g. "$120.00" gives "Outstanding balance:
     * $120.00".
     */
    fun recordPaymentOutstanding(balance: String) = "Outstanding balance: $balance"

    /**
     * Each of the three values is inserted verbatim, e.g. ("$50.00", "$70.00", "Jun 1") gives
     * "Partially paid — received $50.00, balance $70.00 due by Jun 1".
     */
    fun partiallyPaidStatus(received: String, balance: String, dueBy: String) =
        "Partially paid — received $received, balance $balance due by $dueBy"

    /**
     * Confirmation question that names the amount about to be recorded as paid in full.
     */
    fun recordPaidInFullConfirm(balance: String) =
        "Record $balance as paid in full for this quote?"

    fun receiptSentOn(date: String) = "Receipt sent: $date"
    fun balanceDueOn(date: String) = "Balance due: $date"
    fun recordRefundAvailable(balance: String) = "Refundable amount: $balance"
    fun refundedOn(date: String) = "Refunded: $date"
    /**
     * The dash is an em dash, as in partiallyPaidStatus.
     */
    fun partialRefundStatus(refunded: String, balance: String) =
        "Partial refund — $refunded returned, $balance still due"
    /**
     * Warning shown when financial content changed after an invoice was sent.
     */
    const val invoiceContentDriftBannerTitle = "Invoice totals may be out of date"
    const val invoiceContentDriftBannerBody =
        "Financial content changed after the invoice was sent. Resend the invoice so the customer sees the correct balance."
    /**
     * States the edit lock that applies in the invoice and receipt phase: line items, discounts
     * and payment terms.
     */
    const val invoiceFinancialContentLocked =
        "This job is in invoice or receipt phase. Line items, discounts, and payment terms cannot be edited."
    /**
     * Banner for archived quotes; quoteRestoredToast above is the matching message after a
     * restore.
     */
    const val archivedQuoteBannerTitle = "This quote is archived"
    const val archivedQuoteBannerBody =
        "It is hidden from active lists and totals. Restore it to edit, send, or schedule again."
    /**
     * Template and action label for recording that a thank-you was sent.
     */
    fun thankYouOn(date: String) = "Thank you: $date"
    const val markThankYouSent = "Mark thank-you sent"

    /**
     * Labels for the exported PDF. taxLabel prints the rate rounded to three decimals, with at least one:
     * 8.25 prints "Tax (8.25%):", while 7.0 prints "Tax (7.0%):".
     */
    object Pdf {
        /**
         * PDF prefixes end with a colon, because the value follows on the same line in the
         * document.
         */
        const val documentTitle = "Business quote"
        const val clientPrefix = "Client:"
        const val datePrefix = "Date:"
        const val total = "Total:"
        const val subtotal = "Subtotal:"
        const val descriptionCol = "Description"
        const val priceCol = "Price"
        /**
         * Unlike its neighbours, this has no colon because it heads a continued table. In taxLabel
         * below, 100.0 becomes 100.000, stripTrailingZeros turns that into 1E+2 with scale -2, the
         * scale check resets it to 100.0, and toPlainString prints it without an exponent; 5.0005
         * rounds HALF_UP to 5.001. BigDecimal.valueOf throws NumberFormatException for NaN or
         * infinite rates.
         */
        const val itemsContinued = "Items (continued)"

        /** Rate shown rounded to three decimals, with trailing zeros dropped but at least one decimal place. */
        fun taxLabel(percent: Double) = "Tax (${BigDecimal.valueOf(percent).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().let { if (it.scale() < 1) it.setScale(1) else it }.toPlainString()}%):"
    }
}
