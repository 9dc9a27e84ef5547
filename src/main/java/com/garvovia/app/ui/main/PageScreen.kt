/*
 * Loads a page description from the API by site path and renders it as a scrolling screen:
 * breadcrumbs, heading, lead text, hero image, an item list, text sections, call to action, share
 * button, FAQ and related links. PageScreen owns the network request and its 404 fallback, and
 * PageBody draws a loaded PageView. Every link inside the body goes through one `open` callback
 * built on openHref, so navigation rules stay in one place. The body's parts are each optional and
 * are drawn in a fixed top-to-bottom order, skipping any that are null or empty.
 */
package com.garvovia.app.ui.main

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.PageView
import com.garvovia.app.ui.components.FadedPicture
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Show
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.openInBrowser
import com.garvovia.app.ui.components.rememberRemote
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.launch

/**
 * Accent stripe colours for cards in the two-column item grid, taken in turn by the item's
 * position and wrapping after the fifth.
 */
private val ITEM_TINTS = listOf(
    Color(0xFF5ED6C0), Color(0xFFF2B27A), Color(0xFF9DB8FF), Color(0xFFFF9AA0), Color(0xFFC3A8FF),
)

/**
 * Entry point for a path route: fetches the page, shows it inside a screen column with a back
 * action, and hands a missing page to the browser.
 */
@Composable
fun PageScreen(path: String, nav: NavController) {
    val context = LocalContext.current
    val api = context.garvovia.api
    // The path is the key handed to rememberRemote, and the loader both fetches and decodes into a
    // PageView, so a bad body fails inside the same call.
    val page = rememberRemote(path) {
        // Uri.encode turns the whole path, including its slashes and any '?' or '&', into one
        // value of the `path` query parameter.
        try { api.decode(PageView.serializer(), api.get("/api/page?path=" + Uri.encode(path))) }
        catch (e: ApiError) {
            // Pages the app can't render are opened in the browser instead
            if (e.status == 404) { openInBrowser(context, path); nav.popBackStack() }
            // The error is rethrown in every case, including after the 404 redirect, so the loader
            // never yields a page for a failed request.
            throw e
        }
    }
    ScreenColumn(onBack = { nav.popBackStack() }) {
        // Show hands PageBody the loaded page; while loading or after a failure, PageBody is not
        // called with anything.
        page.Show { PageBody(it, nav) }
    }
}

/**
 * Draws one loaded page. Each block below is optional, and the item list switches between a
 * full-width picture wall and a two-column grid.
 */
@Composable
internal fun PageBody(page: PageView, nav: NavController) {
    val context = LocalContext.current
    val api = context.garvovia.api
    // All in-page links route through openHref with this screen's NavController and context.
    val open: (String) -> Unit = { href -> nav.openHref(context, href) }
    // The visibility state starts hidden and is rebuilt per path, so the entrance animation plays
    // again whenever a different page is shown.
    val shown = remember(page.path) { MutableTransitionState(false) }
    LaunchedEffect(page.path) { shown.targetState = true }
    // Content slides up from one twelfth of its own height as it fades in, e.g. 50 px for a 600 px
    // column.
    AnimatedVisibility(visibleState = shown, enter = fadeIn() + slideInVertically { it / 12 }) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The last crumb and the root link are dropped, so crumbs [/, /a, /a/b] leave only /a. The
        // row is omitted when nothing remains.
        val crumbs = page.crumbs.dropLast(1).filter { it.href != "/" }
        if (crumbs.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) { crumbs.crumbLinks(open) }
        Text(page.h1, style = Type.h1)
        page.lead?.let { Text(it, style = Type.bodyInk) }

        page.image?.let { src ->
            val wide = page.imageRatio == null
            AsyncImage(
                model = api.url(src), contentDescription = null,
                modifier = Modifier.fillMaxWidth(if (wide) 1f else 0.8f).aspectRatio(page.imageRatio ?: 16f / 9f)
                    .clip(RoundedCornerShape(22.dp)),
                contentScale = ContentScale.Crop,
            )
        }

        // If even one item has an image, every item is drawn as a full-width card, and items
        // without one simply have no picture.
        val wall = page.items.any { it.image != null }
        if (wall) {
            for (item in page.items) {
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
                        .background(Palette.card).border(1.dp, Palette.cardLine, RoundedCornerShape(22.dp))
                        .clickable { open(item.href) },
                ) {
                    item.image?.let { FadedPicture(it, ratio = 16f / 9f) }
                    Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)
                        .offset(y = if (item.image != null) (-18).dp else 0.dp)) {
                        Text(item.title, style = Type.h3)
                        item.note?.let { Text(it, style = Type.small, maxLines = 3) }
                    }
                }
            }
            // Page numbers appear only in picture-wall mode, centred under the cards.
            page.pager?.let { pg ->
                Row(Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)) {
                    for (link in pg.links) {
                        when {
                            // A null entry marks skipped page numbers and is shown as an ellipsis.
                            link == null -> Text("…", modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
                                style = Type.body.copy(color = Palette.mist))
                            // The current page is shown selected and its click does nothing.
                            link.n == pg.page -> GhostPill(link.n.toString(), {}, selected = true)
                            else -> GhostPill(link.n.toString(), { open(link.href) })
                        }
                    }
                }
            }
        } else if (page.items.isNotEmpty()) {
            // Items are paired into rows, so five items make rows of 2, 2 and 1. The row index
            // feeds the tint choice.
            for ((rowIdx, row) in page.items.chunked(2).withIndex()) {
                Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEachIndexed { i, item ->
                        val tint = ITEM_TINTS[(rowIdx * 2 + i) % ITEM_TINTS.size]
                        Box(
                            modifier = Modifier.weight(1f).fillMaxHeight()
                                .clip(RoundedCornerShape(16.dp)).background(Palette.card)
                                .border(1.dp, Palette.cardLine, RoundedCornerShape(16.dp))
                                .clickable { open(item.href) },
                        ) {
                            // A thin coloured stripe on the left edge, as tall as the card minus
                            // 14 dp at top and bottom.
                            Box(Modifier.align(Alignment.CenterStart).padding(vertical = 14.dp)
                                .width(3.dp).fillMaxHeight().background(tint))
                            Column(
                                modifier = Modifier.padding(start = 16.dp, end = 26.dp, top = 14.dp, bottom = 14.dp)
                                    .align(Alignment.CenterStart),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(item.title, style = Type.h3.copy(fontSize = 15.sp, lineHeight = 19.sp))
                                item.note?.let { Text(it, style = Type.small) }
                            }
                            Text("›", modifier = Modifier.align(Alignment.CenterEnd).padding(end = 10.dp),
                                style = Type.h3.copy(color = Palette.mist))
                        }
                    }
                    // A lone last item gets an empty half beside it, so its card keeps the same
                    // width as the others.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }

        for (section in page.sections) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                section.h2?.let { Text(it, style = Type.h2.copy(color = Palette.gold),
                    modifier = Modifier.padding(top = 6.dp)) }
                for (p in section.p) Text(p, style = Type.body)
                for (spoiler in section.spoilers) {
                    // Each answer starts collapsed, and its open state resets when the question
                    // text at that position changes.
                    var open by remember(spoiler.q) { mutableStateOf(false) }
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                            .background(Color(0x14BDF5EA)).border(1.dp, Color(0x40BDF5EA), RoundedCornerShape(16.dp))
                            .clickable { open = !open }
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text((if (open) "▾ " else "▸ ") + spoiler.q, style = Type.bodyInk.copy(color = Color(0xFFF5D58A)))
                        if (open) Text(spoiler.a, style = Type.body)
                    }
                }
                for (link in section.list) {
                    val href = link.href
                    // A link with text shows that text, otherwise its title. Without an href it is
                    // plain, unclickable text.
                    Text("— " + (link.text ?: link.title),
                        style = if (href != null) Type.body.copy(color = Palette.accent) else Type.body,
                        modifier = if (href != null) Modifier.clickable { open(href) } else Modifier)
                }
            }
        }

        // The call to action sits in a panel and uses the same link handler as the rest of the
        // page.
        page.cta?.let { cta -> Panel { CtaContent(cta, open) } }

        page.share?.let { sh ->
            val scope = rememberCoroutineScope()
            OutlineButton("Поделиться", onClick = { scope.launch { shareFromPage(context, sh) } })
        }

        // The FAQ block with its heading appears only when there is at least one question. Each
        // entry toggles its answer like the section spoilers.
        if (page.faq.isNotEmpty()) {
            Text("Частые вопросы", style = Type.h2, modifier = Modifier.padding(top = 10.dp))
            for (faq in page.faq) {
                var open by remember(faq.q) { mutableStateOf(false) }
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Color(0x12BDF5EA)).border(1.dp, Color(0x33BDF5EA), RoundedCornerShape(16.dp))
                        .clickable { open = !open }
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text((if (open) "▾ " else "▸ ") + faq.q, style = Type.bodyInk)
                    if (open) Text(faq.a, style = Type.body)
                }
            }
        }

        if (page.related.isNotEmpty()) {
            Text("Смотри также", style = Type.h3, modifier = Modifier.padding(top = 10.dp))
            // Related links are drawn as full-width tappable cards that each open their href.
            for (link in page.related) {
                Text(link.title,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Palette.card).border(1.dp, Palette.cardLine, RoundedCornerShape(16.dp))
                        .clickable { open(link.href) }
                        .padding(14.dp), style = Type.bodyInk)
            }
        }
    }
    }
}
