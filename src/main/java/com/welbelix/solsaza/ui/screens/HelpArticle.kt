/*
 * Describes one help article, with tags defaulting to empty and the minimum tier to BASIC.
 */
package com.welbelix.solsaza.ui.screens

import com.solsaza.core.UserTier

data class HelpArticle(
    val title: String,
    val category: String,
    val content: String,
    val tags: List<String> = emptyList(),
    val minimumTierToShow: UserTier = UserTier.BASIC,
)
