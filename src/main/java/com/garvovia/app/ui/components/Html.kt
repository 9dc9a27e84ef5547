package com.garvovia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.garvovia.app.ui.theme.LINING
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import com.garvovia.app.ui.theme.serif

import org.jsoup.Jsoup
import org.jsoup.nodes.TextNode

/**
 * The article body: parses the HTML fragment and draws it as native Compose —
 * headings, paragraphs, lists, links, images and tables.
 */
@Composable
fun HtmlContent(html: String, onLink: (String) -> Unit) {
    // Parsing happens only when the html string changes, not on every recomposition; the fragment
    // is wrapped in a body, so its top-level nodes are that body's children.
    val body = remember(html) { Jsoup.parseBodyFragment(html).body() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Blocks(body, onLink)
    }
}

/** Draws only the block-level children (text/elements), without a parent wrapper. */
@Composable
private fun Blocks(parent: org.jsoup.nodes.Element, onLink: (String) -> Unit) {
    // Whitespace-only text between tags is skipped; other loose text is trimmed and drawn as body
    // text.
    for (n in parent.childNodes()) {
        when (n) {
            is TextNode -> if (!n.isBlank()) Text(n.text().trim(), style = Type.body)
            is org.jsoup.nodes.Element -> Block(n, onLink)
        }
    }
}

@Composable
private fun Block(el: org.jsoup.nodes.Element, onLink: (String) -> Unit) {
    // Tags not listed here fall through to inline text, so a stray b, em or span at block level
    // still keeps its styling.
    when (el.tagName()) {
        "h2", "h3" -> Text(el.text(), style = Type.h3, modifier = Modifier.padding(top = 6.dp))
        "h4" -> Text(el.text(), style = Type.accent, modifier = Modifier.padding(top = 6.dp))
        "p" -> Paragraph(el, onLink)
        "br" -> Spacer(Modifier.height(4.dp))
        "ol", "ul" -> HtmlList(el, onLink)
        "a" -> LinkButton(el, onLink)
        "img" -> AsyncImage(
            model = el.absUrl("src").ifBlank { el.attr("src") },
            contentDescription = el.attr("alt"),
            modifier = Modifier.fillMaxWidth(),
        )
        "div", "section", "nav", "aside" -> when {
            el.hasClass("verdict") -> Verdict(el, onLink)
            el.hasClass("arc") -> Arcana(el, onLink)
            // A `tbl-wrap` with no table inside draws nothing.
            el.hasClass("tbl-wrap") -> el.selectFirst("table")?.let {
                // `tbl-wrap--scroll` bounds the table to 440 dp tall and lets its rows scroll.
                HtmlTable(it, el.hasClass("tbl-wrap--scroll"))
            }
            else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Blocks(el, onLink) }
        }
        "table" -> HtmlTable(el, scrollY = false)
        else -> Text(inline(el, onLink), style = Type.body)
    }
}

@Composable
private fun Paragraph(p: org.jsoup.nodes.Element, onLink: (String) -> Unit) {
    // A paragraph whose only child is a .btn is a pill call-to-action.
    val onlyLink = p.children().singleOrNull()
    // singleOrNull is null for zero or several element children, and a blank ownText keeps a
    // paragraph that has text beside the button as a normal paragraph.
    if (onlyLink?.tagName() == "a" && onlyLink.hasClass("btn") && p.ownText().isBlank()) {
        LinkButton(onlyLink, onLink)
        return
    }
    val opener = p.hasClass("book-writing")
    val muted = p.hasClass("note")
    // When a paragraph has both classes, `book-writing` wins over `note`.
    val style = when {
        opener -> Type.h3.copy(color = Palette.accentHi)
        muted -> Type.small
        else -> Type.body
    }
    // `p.kv` gets its first span highlighted as a label (see [inline]).
    Text(inline(p, onLink, kv = p.hasClass("kv")), style = style)
}

@Composable
private fun LinkButton(a: org.jsoup.nodes.Element, onLink: (String) -> Unit) {
    val href = a.attr("href")
    GhostPill(a.text(), onClick = { onLink(href) }, Modifier, true)
}

/** Builds an [AnnotatedString] keeping bold/italic/links of the HTML. In a "kv", the first
 *  span of each element is highlighted as a label. Links are drawn with [TextLinkStyles]. */
fun inline(e: org.jsoup.nodes.Element, onLink: (String) -> Unit, kv: Boolean = false): AnnotatedString = buildAnnotatedString {
    val linkStyles = TextLinkStyles(SpanStyle(color = Palette.accent, textDecoration = TextDecoration.Underline))
    fun walk(n: org.jsoup.nodes.Node) {
        when (n) {
            is TextNode -> append(n.text())
            is org.jsoup.nodes.Element -> when (n.tagName()) {
                // Hard break inside the paragraph.
                "br" -> append("\n")
                "b", "strong" -> withStyle(SpanStyle(color = Palette.ink, fontWeight = FontWeight.SemiBold)) { n.childNodes().forEach(::walk) }
                "em", "i" -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { n.childNodes().forEach(::walk) }
                "a" -> {
                    val href = n.attr("href")
                    // A missing href is read as an empty string and passed on to onLink unchanged.
                    withLink(LinkAnnotation.Clickable(href, styles = linkStyles) { onLink(href) }) {
                        n.childNodes().forEach(::walk)
                    }
                }
                "span" -> {
                    // In a "kv", the first span of its parent is the label and gets the accent color.
                    val first = n.parent()?.children()?.firstOrNull()
                    // `first` is the first element child of this span's own parent, compared by
                    // identity, so in a kv the label is the leading span of each element that
                    // holds one (the paragraph or a nested b/em/a), and a span after another
                    // element is not a label.
                    if (kv && n === first) {
                        withStyle(SpanStyle(color = Palette.accent, fontWeight = FontWeight.SemiBold)) {
                            n.childNodes().forEach(::walk)
                        }
                    } else if (n.hasClass("arc-arch")) {
                        // The archetype is set in a muted italic.
                        withStyle(SpanStyle(color = Palette.mist, fontWeight = FontWeight.Medium, fontStyle = FontStyle.Italic)) {
                            n.childNodes().forEach(::walk)
                        }
                    } else n.childNodes().forEach(::walk)
                }
                else -> n.childNodes().forEach(::walk)
            }
        }
    }
    // Only the children are walked, so the wrapper's own tag (p, li, div) adds no style.
    e.childNodes().forEach { walk(it) }
}

/** A `ul`/`ol`: a marker or number beside each item or, for `.legend`, a rail on the left of each item. */
@Composable
private fun HtmlList(list: org.jsoup.nodes.Element, onLink: (String) -> Unit) {
    val legend = list.hasClass("legend")
    // Numbers count only the li children, starting at 1, so other children take no number.
    val numbered = list.tagName() == "ol" || list.hasClass("list--num")
    val (marker, markerColor) = when {
        list.hasClass("list--plus") -> "+" to Palette.ok
        // This is the minus sign, not a hyphen, so it matches the plus in width.
        list.hasClass("list--minus") -> "\u2212" to Palette.err
        else -> "\u2022" to Palette.accent
    }
    Column(verticalArrangement = Arrangement.spacedBy((if (legend) 8 else 6).dp)) {
        list.children().filter { it.tagName() == "li" }.forEachIndexed { i, li ->
            if (legend) {
                Text(
                    inline(li, onLink),
                    style = Type.body,
                    modifier = Modifier
                        .drawBehind { drawLine(Palette.line, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 2.dp.toPx()) }
                        .padding(start = 14.dp),
                )
            } else {
                Row {
                    Text(
                        if (numbered) "${i + 1}." else marker,
                        style = Type.body.copy(color = if (numbered) Palette.accent else markerColor, fontWeight = FontWeight.Bold),
                        modifier = Modifier.width(26.dp),
                    )
                    Text(inline(li, onLink), style = Type.body)
                }
            }
        }
    }
}

/**
 * The verdict block (`div.verdict`): an accent rail on the left and, inside, the prose
 * in the serif at a larger size than the rest of the body.
 */
@Composable
private fun Verdict(verdict: org.jsoup.nodes.Element, onLink: (String) -> Unit) {
    val prose = TextStyle(color = Palette.ink, fontSize = 19.sp, fontWeight = FontWeight.Medium, fontFamily = serif, fontFeatureSettings = LINING, lineHeight = 27.sp)
    Column(
        Modifier
            .fillMaxWidth()
            .drawBehind { drawLine(Palette.accent, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 2.dp.toPx()) }
            .padding(start = 14.dp, top = 2.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Text-only verdicts, and verdicts with loose text beside inline elements, are drawn as
        // one block of prose.
        if (verdict.children().isEmpty() || verdict.ownText().isNotBlank()) Text(inline(verdict, onLink), style = prose)
        else verdict.children().forEach { child ->
            if (child.tagName() == "p") Text(inline(child, onLink), style = prose)
            else Block(child, onLink)
        }
    }
}

/**
 * The arcana card (`div.arc`): the numeral in a circle and, at the side, the name and the
 * role; then the remaining children drawn as blocks.
 */
@Composable
private fun Arcana(arc: org.jsoup.nodes.Element, onLink: (String) -> Unit) {
    // selectFirst searches all descendants, so the head need not be a direct child.
    val head = arc.selectFirst(".arc-head")
    Column(Modifier.padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        head?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(44.dp).clip(CircleShape).border(1.5.dp, Palette.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        it.selectFirst(".arc-num")?.text().orEmpty(),
                        style = Type.h3.copy(color = Palette.gold, fontSize = 20.sp, fontWeight = FontWeight.Bold),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    it.selectFirst(".arc-name")?.let { n -> Text(inline(n, onLink), style = Type.h3) }
                    it.selectFirst(".arc-role")?.let { r -> Text(r.text(), style = Type.small.copy(fontSize = 13.sp)) }
                }
            }
        }
        // The head, or the child that wraps it, is skipped, so its name and role are not drawn a
        // second time.
        arc.children().forEach { child ->
            if (child !== head && head?.parents()?.any { it === child } != true) Block(child, onLink)
        }
    }
}

/**
 * A data table: columns of equal width, a shaded header row and highlighted `now`/`total` rows.
 * `scrollY` (`.tbl-wrap--scroll`): bounds the height and lets the rows scroll vertically.
 */
@Composable
private fun HtmlTable(table: org.jsoup.nodes.Element, scrollY: Boolean) {
    val rows = table.select("tr")
    // The widest row sets the column count; a table with no rows, or only empty rows, draws
    // nothing.
    val cols = rows.maxOfOrNull { it.children().size } ?: 0
    if (cols == 0) return
    // With more than four columns the table scrolls sideways and cells keep a minimum width.
    val scrollX = cols > 4
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, Palette.line, RoundedCornerShape(12.dp))
            .let { if (scrollY) it.heightIn(max = 440.dp).verticalScroll(rememberScrollState()) else it },
    ) {
        // Horizontal scroll sits inside the vertical one, so each axis has its own scroll state.
        Column(if (scrollX) Modifier.horizontalScroll(rememberScrollState()) else Modifier) {
            rows.forEachIndexed { i, row ->
                val isHead = row.parent()?.tagName() == "thead"
                val bg = when {
                    isHead -> Color(0xFF1A1233)
                    // The alpha byte 0x29 (about 16%) gives `now` twice the tint of `total` at
                    // 0x14 (about 8%), over the same colour.
                    row.hasClass("now") -> Color(0x29C4B5FD)
                    row.hasClass("total") -> Color(0x14C4B5FD)
                    else -> Color.Transparent
                }
                // Dividers go between rows, never above the first.
                if (i > 0) HorizontalDivider(color = Palette.line)
                Row(
                    Modifier
                        .background(bg)
                        .height(IntrinsicSize.Min)
                        .let { if (scrollX) it else it.fillMaxWidth() },
                ) {
                    row.children().forEach { cell ->
                        val style = when {
                            isHead -> Type.small.copy(fontSize = 13.sp)
                            cell.tagName() == "th" || row.hasClass("total") -> Type.label.copy(color = Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            else -> Type.body.copy(fontSize = 15.sp)
                        }
                        Text(
                            cell.text(),
                            style = style,
                            modifier = (if (scrollX) Modifier.widthIn(min = 96.dp) else Modifier.weight(1f))
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                        )
                    }
                }
            }
        }
    }
}
