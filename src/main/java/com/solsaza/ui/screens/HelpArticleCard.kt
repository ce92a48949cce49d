/*
 * Renders expandable help-article cards whose body text uses a small line-based markup: blank
 * lines, "1." or "•" list markers, and "**" bold spans. HelpArticleCard keeps a local expanded
 * flag that a tap on the card toggles. When expanded, it shows an optional illustration picked by
 * exact title match, then passes article.content to HelpContentRenderer, then the tag chips.
 * HelpContentRenderer walks the lines in order, carrying an isInList flag so that plain lines
 * after a list item are indented until a blank line. AnnotatedText applies the bold spans within
 * each rendered line.
 */
package com.solsaza.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import com.solsaza.ui.cardElevated
import com.solsaza.ui.cardStroke
import com.solsaza.ui.cobaltPrimary
import com.solsaza.ui.electricCyan
import com.solsaza.ui.graphiteText
import com.solsaza.ui.textDim
import com.solsaza.ui.theme.AppTextSizes

@Composable
fun AnnotatedText(
    text: String,
    fontSize: TextUnit,
    color: Color,
    lineHeight: TextUnit,
    modifier: Modifier = Modifier,
) {
    // Segments between "**" markers (odd indices after splitting) are rendered bold.
    val annotated =
        buildAnnotatedString {
            // Example: "Tap **Save** now" splits into ["Tap ", "Save", " now"], so only "Save" is
            // bold. An unpaired marker, as in "a **b", gives ["a ", "b"], and everything after it
            // is bolded to the end of the line.
            val parts = text.split("**")
            parts.forEachIndexed { i, part ->
                if (i % 2 == 1) {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) }
                } else {
                    append(part)
                }
            }
        }
    Text(annotated, modifier = modifier, color = color, fontSize = fontSize, lineHeight = lineHeight)
}

@Composable
fun HelpContentRenderer(content: String) {
    // Keyed on content, so the split runs again only when the article text changes. Stray carriage
    // returns left by split are removed later by trim().
    val lines = remember(content) { content.split("\n") }
    val bodyFontSize = AppTextSizes.button
    val textColor = graphiteText.copy(alpha = 0.9f)
    val lineHeight = AppTextSizes.lineRelaxed
    // Matches numbered ("1.") or bulleted list lines; group 1 is the marker, group 2 the text.
    val listPrefixRegex = remember { Regex("""^(\d+\.|•)\s+(.*)""") }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A plain local variable, not Compose state: it is rebuilt on every composition by
        // visiting the lines top to bottom, so the meaning of a line depends on the lines before
        // it.
        var isInList = false
        for (rawLine in lines) {
            val line = rawLine.trim()
            // A blank line ends any list, so the next plain line is rendered as a full-width
            // paragraph. Repeated blank lines each add a 4dp spacer on top of the Column's 4dp
            // spacing.
            if (line.isEmpty()) {
                isInList = false
                Spacer(Modifier.height(4.dp))
                continue
            }
            // The pattern is anchored at the start and needs whitespace after the marker. "10.
            // Ten" gives prefix "10.", but "1.5 kg" and "•Item" do not match and fall through to
            // the continuation or paragraph branches.
            val listMatch = listPrefixRegex.find(line)
            if (listMatch != null) {
                isInList = true
                val (prefix, body) = listMatch.destructured
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The fixed 28dp marker column matches the 28dp spacer used for continuation
                    // lines, so item text and its continuations start at the same x position.
                    Text(prefix, modifier = Modifier.width(28.dp), color = textColor, fontSize = bodyFontSize)
                    // weight(1f) takes the remaining row width, so long item text wraps beneath
                    // itself rather than under the marker.
                    AnnotatedText(body, bodyFontSize, textColor, lineHeight, Modifier.weight(1f))
                }
            } else if (isInList) {
                // Continuation line of a list item: indent to align with the item text.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Spacer(Modifier.width(28.dp))
                    AnnotatedText(line, bodyFontSize, textColor, lineHeight, Modifier.weight(1f))
                }
            } else {
                AnnotatedText(line, bodyFontSize, textColor, lineHeight, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * The default reads FeatureManager.userTier when the card is called. The tier is used only by the
 * navigation diagram.
 */
@Composable
fun HelpArticleCard(
    article: HelpArticle,
    viewerTier: UserTier? = FeatureManager.userTier,
) {
    // Held with remember rather than rememberSaveable, so the expanded state resets after
    // configuration changes and is separate for each card.
    var expanded by remember { mutableStateOf(false) }

    // The whole card is the tap target. The border colour switches to electricCyan while the card
    // is expanded.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardElevated),
        border = BorderStroke(1.dp, if (expanded) electricCyan else cardStroke),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted text column lets long titles wrap while the chevron keeps its
                // natural size at the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        article.category,
                        color = electricCyan,
                        fontSize = AppTextSizes.button,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        article.title,
                        color = graphiteText,
                        fontSize = AppTextSizes.md,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The content description is null, so accessibility services treat the chevron as
                // decorative.
                Icon(
                    if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    null,
                    tint = textDim,
                )
            }

            // The body is composed only while the card is expanded and is removed once the exit
            // animation finishes.
            AnimatedVisibility(visible = expanded) {
                Column {
                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(color = cardStroke.copy(alpha = 0.5f))
                    Spacer(Modifier.height(12.dp))

                    // Each illustration is selected by exact string equality with the title, so
                    // any change to an article's title text silently drops its visual. The titles
                    // are distinct, so at most one visual appears.
                    if (article.title == "Finding your way around the app") {
                        HelpNavigationHubDiagram(viewerTier = viewerTier)
                        Spacer(Modifier.height(8.dp))
                    }

                    if (article.title == "Quote status & colors") {
                        QuoteLifecyclePreview()
                        Spacer(Modifier.height(16.dp))
                    }

                    if (article.title == "Accident protection (confirm first)") {
                        SafetyNetVisual()
                        Spacer(Modifier.height(16.dp))
                    }

                    if (article.title == "Tax reserve & financial planning") {
                        FinancialSplitVisual()
                        Spacer(Modifier.height(16.dp))
                    }

                    if (article.title == "Icon guide (toolbar & common actions)") {
                        HelpIconGuideVisual()
                        Spacer(Modifier.height(16.dp))
                    }

                    // The article text is rendered after any illustration and before the tags.
                    HelpContentRenderer(article.content)

                    Spacer(Modifier.height(12.dp))
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each tag is shown as a "#tag" chip. An empty tag list still leaves the
                        // 12dp spacer above an empty FlowRow.
                        for (tag in article.tags) {
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = cobaltPrimary.copy(alpha = 0.1f),
                            ) {
                                Text(
                                    "#$tag",
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = cobaltPrimary,
                                    fontSize = AppTextSizes.button,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
