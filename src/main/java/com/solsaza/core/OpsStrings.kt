package com.solsaza.core

import java.util.Locale

/** Titlecase helpers for UI labels. */
object OpsStrings {
  fun titlecaseFirst(text: String): String =
    if (text.isEmpty()) text else text.replaceFirstChar { if (it.isLowerCase()) it.uppercaseChar() else it }

  /**
   * First character of each **space-separated** token only (appropriate for multi-word categories like
   * “Client Payment”). For single-token identifiers (AED, STG), prefer [titlecaseFirst] when callers
   * must preserve the original form.
   */
  fun titlecaseWords(text: String): String =
    text.split(" ")
      .filter { it.isNotEmpty() }
      .joinToString(" ") { word ->
        val normalized = word.lowercase(Locale.ROOT)
        // The rest of the word is lowercased first, so "CLIENT payment" becomes "Client Payment".
        // Repeated spaces collapse to one.
        titlecaseFirst(normalized)
      }
}
