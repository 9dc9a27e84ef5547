/*
 * Shows the tools section screen. It loads the tool list from the API, shows a loading state until
 * the list arrives, and shows an error with a retry button if loading fails. The `attempt` counter
 * drives the load: every increment restarts the effect and fetches again. The label maps and the
 * row composables are looked up by tool id, and ids that are missing from a map fall back to a
 * default or show nothing.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.garvovia.app.garvovia
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.Me
import com.garvovia.app.data.ToolCard
import com.garvovia.app.data.ToolsAnswer
import com.garvovia.app.ui.components.AssetSvg
import com.garvovia.app.ui.components.Art
import com.garvovia.app.ui.components.Chip
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.LoadFailed
import com.garvovia.app.ui.components.Loading
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.ScreenColumn
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.ToolGlyph
import com.garvovia.app.ui.gift.GiftBlock
import com.garvovia.app.ui.main.Routes
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import com.garvovia.app.ui.today.FutureV2
import com.garvovia.app.ui.today.GlassCard
import com.garvovia.app.ui.today.SectionHead
import com.garvovia.app.ui.today.ToolsHomeV2

/**
 * Badge text telling the user what input a tool needs, keyed by tool id; an id missing here gets
 * no badge in RazboryRow.
 */
private val NEED = mapOf(
    "destiny-matrix" to "Нужна дата рождения",
    "human-design" to "Нужны дата, время и место рождения",
    "astrology" to "Нужны дата, время и место рождения",
    "numerology" to "Нужны дата рождения и имя",
    "tarot" to "Нужен ответ на вопрос, который тебя волнует",
)

/**
 * Call-to-action label per tool id; RazboryRow uses "Открыть" for ids not listed.
 */
private val GO = mapOf(
    "destiny-matrix" to "Рассчитать матрицу",
    "human-design" to "Рассчитать карту",
    "astrology" to "Построить карту",
    "numerology" to "Рассчитать",
    "tarot" to "Сделать расклад",
)

/** id инструмента → ключ его картинки. */
private val ART = mapOf(
    "destiny-matrix" to "matrix",
    "human-design" to "human-design",
    "numerology" to "numerology",
    "tarot" to "tarot",
    "astrology" to "astrology",
    "practices" to "practices",
)

/** Экран «Разборы»: инструменты, совместимость, взгляд в будущее и подарок. */
@Composable
fun ToolsScreen(me: Me, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    // Null means the list has not arrived yet; the `when` below uses this together with `error` to
    // pick loading, failure or content.
    var tools by remember { mutableStateOf<List<ToolCard>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only the retry button changes this, and each change cancels and restarts the LaunchedEffect
    // keyed on it.
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt) {
        // Clearing the error first means a retry shows Loading, because `tools` is still null. For
        // example, the first call fails, then a tap makes attempt 1 and the spinner shows until
        // the new response.
        error = null
        // Only ApiError is caught here; any other exception from get or decode is not handled in
        // this block.
        try { tools = api.decode(ToolsAnswer.serializer(), api.get("/api/tools")).tools }
        catch (e: ApiError) { error = e.message }
    }

    ScreenColumn("Разборы") {
        // The delegated state property is copied to a local value so the `list != null` branch can
        // smart-cast it.
        val list = tools
        // Content wins over an error, so a stale error never hides a list that has loaded.
        when {
            list != null -> {
                Text(
                    "Пять способов посмотреть на себя: по дате рождения, по времени и месту рождения, по имени и по картам.",
                    style = Type.body,
                )

                ToolsHomeV2(nav)

                SectionHead("Совместимость")
                Text("Двое, одна общая картина.", style = Type.small)
                // Both pair cards open the tool route with the "?mode=pair" suffix, and the tool
                // id selects which calculation opens.
                PairCard(
                    "Матрица совместимости",
                    "Суть союза, деньги и быт, кармический хвост пары",
                ) { nav.navigate(Routes.tool("destiny-matrix", "?mode=pair")) }
                PairCard(
                    "Синастрия",
                    "Две натальные карты рядом: где вы совпадаете и где учитесь друг у друга",
                ) { nav.navigate(Routes.tool("astrology", "?mode=pair")) }

                SectionHead("Взгляд в будущее")
                FutureV2(me, nav)

                GiftBlock(nav)
            }
            // The `!!` is needed because a delegated property cannot be smart-cast, even though
            // this branch already checked it; tapping retry increments `attempt`.
            error != null -> LoadFailed(error!!) { attempt++ }
            else -> Loading()
        }
    }
}

/** Карточка разбора: картинка, номер, заголовок, хук, описание, что нужно для расчёта и кнопка. */
@Composable
private fun RazboryRow(index: Int, tool: ToolCard, onClick: () -> Unit) {
    GlassCard(padding = 18.dp, onClick = onClick) {
        AssetSvg("viz/${tool.id}.svg", Modifier.size(170.dp).align(Alignment.CenterHorizontally))
        // `index` is zero-based and padded to two digits: 0 shows "01" and 11 shows "12".
        Text("%02d".format(index + 1), style = Type.small.copy(color = Palette.accent, fontWeight = FontWeight.SemiBold))
        Text(tool.title, style = Type.h2)
        if (tool.hook.isNotBlank()) Text(tool.hook, style = Type.body.copy(color = Palette.ink))
        if (tool.text.isNotBlank()) Text(tool.text, style = Type.small)
        // The pill is drawn only for ids found in NEED; clip and border share the same 50% rounded
        // shape so the fill stays inside the outline.
        NEED[tool.id]?.let { need ->
            Text(
                need,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Palette.accent.copy(alpha = 0.10f))
                    .border(1.dp, Palette.accent.copy(alpha = 0.30f), RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = Type.caption.copy(color = Palette.accent),
            )
        }
        CtaButton(GO[tool.id] ?: "Открыть", onClick)
    }
}

@Composable
private fun PairCard(title: String, text: String, onClick: () -> Unit) {
    GlassCard(padding = 16.dp, onClick = onClick) {
        Text(title, style = Type.h3.copy(fontSize = 17.sp))
        Text(text, style = Type.small)
    }
}

@Composable
private fun ToolRow(tool: ToolCard, onClick: () -> Unit) {
    // A Box is used so the art can be layered over the Panel. Its rounded clip also cuts off
    // whatever the art pushes past the card edges.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
    ) {
        Panel {
            Row(verticalAlignment = Alignment.Top) {
                ToolGlyph(tool.id, Modifier.size(44.dp))
                Spacer(Modifier.width(14.dp))
                // The weight gives the text column all width left after the 44dp glyph and the
                // 14dp spacer.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(tool.title, style = Type.h3)
                    if (tool.hook.isNotBlank())
                        Text(tool.hook, style = Type.accent.copy(color = Palette.ink, fontSize = 17.sp, lineHeight = 22.sp))
                    Text(tool.text, style = Type.small)
                    tool.chip?.let { Chip(it, false) }
                }
            }
        }
        // Картинка инструмента по центру справа, сдвинута на 50dp за правый край карточки.
        ART[tool.id]?.let {
            // Ids missing from ART draw no art.
            Art(it, Modifier.align(Alignment.CenterEnd).offset(x = 50.dp))
        }
    }
}

/** Раскладывает детей столбиком с отступом gap и растягивает каждого на высоту самого высокого. */
@Composable
private fun EqualHeights(gap: Dp, content: @Composable () -> Unit) {
    // The content is subcomposed twice: once to find the tallest child and once to measure every
    // child at that height. A subcomposed measurable can only be measured once, so the second pass
    // needs its own slot.
    SubcomposeLayout { constraints ->
        val looser = constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)
        // With no children the target is 0, and the layout ends up 0 px tall.
        val target = subcompose("measure", content).maxOfOrNull { it.measure(looser).height } ?: 0
        val gapPx = gap.roundToPx()
        // Each child is forced to the full incoming max width and the shared height.
        val placeables = subcompose("place", content).map { it.measure(Constraints.fixed(constraints.maxWidth, target)) }
        // Total height is children × target plus gaps between them. For example, 3 children of 100
        // px with a 10 px gap give 320 px; the coerce keeps zero children from producing a
        // negative gap.
        layout(constraints.maxWidth, (placeables.size * target + (placeables.size - 1).coerceAtLeast(0) * gapPx)) {
            // With target 100 and gap 10, the children are placed at y = 0, 110 and 220.
            placeables.forEachIndexed { i, p -> p.place(0, i * (target + gapPx)) }
        }
    }
}
