/*
 * One help entry: title, category, content and tags used by search, plus a tier defaulting to
 * BASIC.
 */
package com.solsaza.ui.screens

import com.solsaza.core.UserTier

data class HelpArticle(
    val title: String,
    val category: String,
    val content: String,
    val tags: List<String> = emptyList(),
    val minimumTierToShow: UserTier = UserTier.BASIC
)
