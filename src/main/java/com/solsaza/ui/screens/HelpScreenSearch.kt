/*
 * Filters and ranks help articles against a free-text query. A blank query returns the list
 * unchanged, and an exact image word returns fixed titles in input order. Otherwise, each
 * whitespace token scores title, tag and content substring hits, zero scores drop out, and the
 * rest sort by descending score.
 */
package com.solsaza.ui.screens

internal fun filterHelpArticles(articles: List<HelpArticle>, query: String): List<HelpArticle> {
    // Query and fields are both lowercased, so matching ignores case.
    val q = query.trim().lowercase()
    if (q.isEmpty()) return articles

    // A query for images returns the fixed set of articles that contain visuals.
    val imageAliases = listOf("image", "images", "picture", "pictures", "pic", "pics")
    if (q in imageAliases) {
        val imageish = listOf(
            "Finding your way around the app",
            "Quote status & colors",
            "Accident protection (confirm first)",
            "Tax reserve & financial planning"
        )
        return articles.filter { it.title in imageish }
    }

    // Score each article per token: title hits weigh most, then tags, then content.
    val tokens = q.split(Regex("\\s+")).filter { it.isNotBlank() }
    return articles.map { article ->
        var score = 0
        val t = article.title.lowercase()
        val c = article.content.lowercase()
        val tags = article.tags.map { it.lowercase() }
        // Example: token "tax" on "Tax reserve & financial planning" scores 50+20, a tag "tax"
        // adds 30+20, and a content hit adds 10, totalling 130.
        for (token in tokens) {
            if (t.contains(token)) {
                score += 50
                if (t.startsWith(token)) score += 20
            }
            tags.forEach { tag ->
                if (tag.contains(token)) {
                    score += 30
                    if (tag == token) score += 20
                }
            }
            if (c.contains(token)) score += 10
        }
        article to score
    }.filter { it.second > 0 }
        .sortedByDescending { it.second }
        .map { it.first }
}
