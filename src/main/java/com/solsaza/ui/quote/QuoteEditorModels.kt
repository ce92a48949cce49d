package com.solsaza.ui.quote

import androidx.compose.ui.unit.dp
import com.solsaza.core.OpsStrings
import com.solsaza.logic.billing.LineItem

/** Width of the money column in quote lines. */
internal val QuoteLineMoneyColumnWidth = 96.dp

/** First letter of the whole line and after each newline; rest of line unchanged. */
fun formatQuoteLineDescription(input: String): String =
  input.split("\n").joinToString("\n") { line ->
    if (line.isEmpty()) return@joinToString line
    // Only the first character goes through titlecaseFirst and the rest keeps its case. Empty
    // lines pass through, so blank lines survive.
    OpsStrings.titlecaseFirst(line[0].toString()) + line.drop(1)
  }

/** Whether [this] line matches [other], comparing descriptions after formatting. */
internal fun LineItem.quoteEditorRowEquals(other: LineItem): Boolean =
  formatQuoteLineDescription(description) == formatQuoteLineDescription(other.description) &&
    quantity == other.quantity &&
    unitPrice == other.unitPrice &&
    isTaxable == other.isTaxable &&
    unitCost == other.unitCost
