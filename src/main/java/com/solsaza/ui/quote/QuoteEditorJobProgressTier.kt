package com.solsaza.ui.quote

/**
 * Cycle order for the header job-progress control.
 */
internal enum class QuoteEditorJobProgressTier {
  /**
   * Declaration order sets the cycle, so reordering entries changes the control's sequence.
   */
  NONE,
  APPROVED,
  DECLINED,
  SCHEDULED,
  COMPLETED,
  PARTIAL_PAID,
  PAID
}
