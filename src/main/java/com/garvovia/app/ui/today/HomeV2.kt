/*
 * Builds the v2 home-screen blocks: a section header, a glass card container, a year promo,
 * today's tiles, the tools list, the "future" teasers and a helper that saves home-screen
 * preferences. Every tile goes through GlassCard, and WideTile adds a 96dp picture frame beside
 * text. Each block gets the API and session through garvovia. Data fetched for the current date
 * lives in remembered state that a LaunchedEffect fills, and the tile shows placeholder text until
 * it arrives. Hiding the year card calls setHomePref, which posts and then refreshes the session;
 * YearCardV2 collects session.me, so it recomposes and returns early.
 */
package com.garvovia.app.ui.today

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.garvovia.app.GarvoviaApp
import com.garvovia.app.R
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.HoroscopeFull
import com.garvovia.app.data.Me
import com.garvovia.app.data.PracticeBrief
import com.garvovia.app.data.PracticeToday
import com.garvovia.app.data.ToolsAnswer
import com.garvovia.app.data.bool
import com.garvovia.app.data.obj
import com.garvovia.app.data.str
import com.garvovia.app.data.strOrNull
import com.garvovia.app.garvovia
import com.garvovia.app.ui.components.AppIcons
import com.garvovia.app.ui.components.CtaButton
import com.garvovia.app.ui.components.Remote
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.namedIcon
import com.garvovia.app.ui.components.unexpected
import com.garvovia.app.ui.main.Routes
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import com.garvovia.app.ui.theme.serif
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The action link appears only when both action and onClick are given; the title's weight pushes
 * the link to the right edge.
 */
@Composable
fun SectionHead(title: String, action: String? = null, onClick: (() -> Unit)? = null) =
    Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 2.dp), verticalAlignment = Alignment.Bottom) {
        Text(title, style = Type.h2, modifier = Modifier.weight(1f))
        if (action != null && onClick != null) Text(action,
            Modifier.clickable(onClick = onClick).padding(4.dp), style = Type.small.copy(color = Palette.accent))
    }

/** БАЗОВАЯ КАРТОЧКА v2 — стеклянный контейнер. */
@Composable
fun GlassCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null,
    padding: Dp = 16.dp, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // comes before padding so the whole card, padding included, takes touches.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Palette.card)
            .border(1.dp, Palette.cardLine, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

/** Градиент для крупного текста года. */
private val SPECTRUM = Brush.linearGradient(
    listOf(Color(0xFF7193EA), Color(0xFF5ED6C0), Color(0xFFF2B27A)))

@Composable
fun YearCardV2(nav: NavController) {
    // Example: with monthValue 9 the card shows the current year, and with 10, 11 or 12 it shows
    // year + 1.
    val t = LocalDate.now()
    // с октября показываем следующий год
    val year = if (t.monthValue >= 10) t.year + 1 else t.year
    val app = LocalContext.current.garvovia
    // Collecting as state makes this card recompose when the session changes, which is how a
    // successful "Скрыть" removes it.
    val me = app.session.me.collectAsState().value
    val scope = rememberCoroutineScope()
    val hiddenYear = me?.user?.home?.hideYear
    // A null user, null home or a false flag all leave the card visible; only an explicit true
    // hides it.
    if (hiddenYear == true) return  // пользователь скрыл блок
    GlassCard(onClick = { nav.navigate("year") }, padding = 20.dp) {
        Text("$year", style = TextStyle(brush = SPECTRUM, fontSize = 80.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = serif, lineHeight = 78.sp))
        Text("Матрица судьбы", style = Type.caption)
        Text("Твой разбор по матрице судьбы на $year год", style = Type.h3)
        Text("Каким будет твой $year: откуда придут деньги и любовь, что пора отпустить " +
            "и на что решиться. Узнай по своей дате рождения — за минуту.",
            style = Type.small)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            CtaButton("Узнать свой $year год", { nav.navigate("year") }, Modifier.weight(1f))
            Text("Скрыть",
                Modifier.clickable {
                    // The launch is tied to this composition's scope, and the Boolean result is
                    // ignored, so a failed save changes nothing on screen.
                    scope.launch {
                        setHomePref(app, "hideYear", true)
                    }
                }.padding(horizontal = 16.dp, vertical = 12.dp),
                style = Type.small.copy(color = Palette.mist))
        }
    }
}

/** ШИРОКАЯ ПЛИТКА v2: слева кадр, справа kicker, заголовок, описание и мета. */
@Composable
fun WideTile(kicker: String, title: String, text: String?, meta: String?,
    onClick: () -> Unit, picture: @Composable () -> Unit) {
    // text is skipped when null or blank, but meta is checked only for null, so an empty meta
    // string still takes a caption line.
    GlassCard(onClick = onClick, padding = 14.dp) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // кадр 96dp: карта или превью практики
            Box(Modifier.size(96.dp).clip(RoundedCornerShape(14.dp))
                .background(Color(0x73050810)), contentAlignment = Alignment.Center) { picture() }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(kicker, style = Type.caption)
                Text(title, style = Type.h3.copy(fontSize = 16.sp, lineHeight = 21.sp),
                    maxLines = 3, overflow = TextOverflow.Ellipsis)
                if (!text.isNullOrBlank()) Text(text, style = Type.small.copy(fontSize = 13.5.sp, lineHeight = 19.sp),
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (meta != null) Text(meta, style = Type.caption)
            }
        }
    }
}

/** РАСКЛАД ДНЯ v2: карта дня, практики и гороскоп — однородные стеклянные плитки. */
@Composable
fun TodayTilesV2(me: Me, today: PracticeToday?, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    val todayStr = LocalDate.now().toString()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The tarot tile is built only when me.isOn reports "tarot"; its state and effect exist
        // only inside this branch.
        if (me.isOn("tarot")) {
            val day = remember { mutableStateOf<DayCardV2?>(null) }
            // The effect restarts whenever the date string changes, so the card is reloaded for a
            // new day.
            LaunchedEffect(todayStr) {
                try {
                    val d = api.get("/api/tarot/day?date=$todayStr")
                    // day.value is set only when the server reports "drawn" as true; otherwise it
                    // stays as it was and the placeholder texts apply. Only ApiError is swallowed
                    // here, so other exceptions leave the effect.
                    if (d.bool("drawn")) {
                        val pos = d.obj("position"); val card = pos?.obj("card")
                        // Example: keys ["love", 3, "choice"] become "love, choice" if strOrNull
                        // yields null for the number; a missing array gives null and then an empty
                        // keys string.
                        val keys = (card?.get("keys") as? JsonArray)
                            ?.mapNotNull { it.strOrNull() }?.joinToString(", ")
                        day.value = DayCardV2(card?.str("title") ?: "", card?.str("image"),
                            keys ?: "", card?.bool("reversed") == true)
                    }
                } catch (_: ApiError) {}
            }
            val c = day.value
            // Title choice: a reversed card gets the "(перевёрнутая)" suffix; with no card, a
            // signed-in user sees "Твоя карта ждёт" and others see "Вытяни карту дня".
            val cardTitle = c?.let { if (it.reversed) "${it.title} (перевёрнутая)" else it.title }
                ?: if (me.user != null) "Твоя карта ждёт" else "Вытяни карту дня"
            WideTile("Карта дня", cardTitle,
                c?.keys ?: "Что подскажет тебе сегодняшний день", null,
                { nav.navigate(Routes.tool("tarot", "#day")) }) {
                // A reversed card is drawn upside down by rotating the thumbnail or the card back
                // by 180 degrees.
                val m = Modifier.size(width = 58.dp, height = 88.dp).clip(RoundedCornerShape(6.dp))
                    .then(if (c?.reversed == true) Modifier.rotate(180f) else Modifier)
                // The thumbnail path comes from replacing ".webp" with "-thumb.webp", e.g.
                // "/c/fool.webp" becomes "/c/fool-thumb.webp"; every ".webp" in the path is
                // replaced.
                if (c?.image != null) AsyncImage(
                    model = api.url(c.image.replace(".webp", "-thumb.webp")), contentDescription = null,
                    modifier = m, contentScale = ContentScale.Crop)
                else Image(painterResource(R.drawable.tarot_back), null, m,
                    contentScale = ContentScale.Crop)
            }
        }
        // Гороскоп встаёт между двумя практиками, а если второй нет — после них.
        val p = today?.personal
        val d = today?.day
        // Personal practice comes first, and the day practice is added only when its id differs.
        // Example: personal id 5 and day id 5 give one entry; personal null and day 7 give one
        // "Практика дня" entry.
        val practices: List<Pair<String, PracticeBrief>> = listOfNotNull(
            p?.let { "Твоя практика" to it },
            d?.takeIf { it.id != p?.id }?.let { "Практика дня" to it },
        )
        // The horoscope is emitted just before the second practice, placing it between the two.
        practices.forEachIndexed { i, (kicker, practice) ->
            if (i == 1 && me.isOn("astrology")) HoroscopeTile(me, nav)
            WideTile(kicker, practice.title, practice.lead, "${practice.minutes} мин",
                { nav.navigate(Routes.practice(practice.id)) }) {
                AsyncImage(model = api.url("/static/pp-${practice.id}.webp"),
                    contentDescription = null, modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop)
            }
        }
        // This is the complement of the insertion above: when there are fewer than two practices,
        // the horoscope goes last. With both practices null, it is the only tile after the tarot
        // card.
        if ((p == null || d == null || d.id == p.id) && me.isOn("astrology"))
            HoroscopeTile(me, nav)
    }
}

@Composable
private fun HoroscopeTile(me: Me, nav: NavController) {
    val api = LocalContext.current.garvovia.api
    val today = LocalDate.now().toString()
    val h = remember { mutableStateOf<HoroscopeFull?>(null) }
    // Only signed-in users fetch. runCatching turns any failure into null, so the tile falls back
    // to its generic texts.
    if (me.user != null) LaunchedEffect(today) {
        h.value = runCatching {
            api.decode(HoroscopeFull.serializer(), api.get("/api/moon/horoscope?date=$today"))
        }.getOrNull()
    }
    // A horoscope with an empty text list counts as absent. The first paragraph becomes the
    // description, and clicking opens "horoscope/<date>" only when hv exists, otherwise "plus".
    val hv = h.value?.takeIf { it.text.isNotEmpty() }
    WideTile("Гороскоп",
        hv?.focus?.takeIf { it.isNotBlank() } ?: "По твоей натальной карте",
        hv?.text?.firstOrNull() ?: "Любовь, работа, деньги и самочувствие на день",
        null,
        { if (hv != null) nav.navigate("horoscope/$today") else nav.navigate("plus") }) {
        // A fallback hero image is used when there is no horoscope or it has no image.
        AsyncImage(model = api.url(hv?.image ?: "/static/hero-horoscope.webp"),
            contentDescription = null, modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop)
    }
}

/**
 * Ranks tool ids for sorting in ToolsHomeV2; ids not listed sort after these.
 */
private val ORDER = listOf("destiny-matrix", "human-design", "astrology", "numerology", "tarot")

/** ЭКРАН ИНСТРУМЕНТОВ v2 — плитки инструментов в порядке ORDER, без практик. */
@Composable
fun ToolsHomeV2(nav: NavController) {
    val api = LocalContext.current.garvovia.api
    // сначала кэш, затем свежий ответ сервера
    val s = remember("/api/tools") { Remote(
            api.peek("/api/tools")
                ?.let { runCatching { api.json.decodeFromJsonElement(ToolsAnswer.serializer(), it) }.getOrNull() }) }
    // Keying on s.attempt means a change of attempt reruns the fetch.
    LaunchedEffect(s, s.attempt) {
        // The error is cleared before each try. Errors are recorded only when there is no value,
        // so cached or earlier data stays on screen when a refresh fails.
        s.error = null
        try {
            s.value = api.decode(ToolsAnswer.serializer(), api.get("/api/tools"))
        } catch (e: ApiError) {
            if (s.value == null) s.error = e.message
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so that a cancelled effect is not
            // shown as an error.
            throw e
        } catch (e: Exception) {
            if (s.value == null) s.error = unexpected(e)
        }
    }
    // Example: ids tarot, foo, numerology sort to numerology (3), tarot (4), foo (99). sortedBy is
    // stable, so unknown ids keep the server's order among themselves.
    val tools = (s.value?.tools ?: emptyList()).filter { it.id != "practices" }
        .sortedBy { ORDER.indexOf(it.id).let { i -> if (i < 0) 99 else i } }
    // Per-tool button labels; ids without an entry show "Открыть".
    val buttonLabel = mapOf("destiny-matrix" to "Рассчитать матрицу", "human-design" to "Рассчитать карту",
        "astrology" to "Построить карту", "numerology" to "Рассчитать", "tarot" to "Сделать расклад")
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        tools.forEach { t ->
            GlassCard(onClick = { nav.navigate(Routes.tool(t.id)) }, padding = 14.dp) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The "?v=2" query is part of the image URL, so changing it makes Coil treat
                    // the image as a new one.
                    AsyncImage(
                        model = api.url("/static/v2/tool-${t.id}.webp?v=2"),
                        contentDescription = null, modifier = Modifier.size(112.dp),
                        contentScale = ContentScale.Fit)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(t.title, style = Type.h3.copy(fontSize = 17.sp))
                        if (t.hook.isNotBlank()) Text(t.hook, style = Type.small.copy(color = Palette.ink2))
                        if (t.text.isNotBlank()) Text(t.text, style = Type.caption, maxLines = 2,
                            overflow = TextOverflow.Ellipsis)
                        Text(buttonLabel[t.id] ?: "Открыть", style = Type.small.copy(color = Palette.accent))
                    }
                }
            }
        }
    }
}

/** «БУДУЩЕЕ» v2 — карьера, любовь и астрокартография; замок, если нет Plus и свободного доступа. */
@Composable
fun FutureV2(me: Me, nav: NavController) {
    // Access is open when Plus is active or free access is granted; a null user counts as closed.
    // The lock icon is the only effect of this flag, and cards navigate on click either way.
    val open = me.user?.plus?.active == true || me.user?.freeAccess == true
    val items = listOf(
        Triple("life/career", "compass", "Карьерный компас" to "В чём твоё призвание, откуда придут деньги и какие месяцы этого года станут поворотными"),
        Triple("life/love", "heart", "Вторая половинка" to "Какой человек тебе подходит, где и как вы встретитесь и какой будет ваша любовь"),
        Triple("acg", "globe", "Астрокартография" to "Города мира, где к тебе легче придут любовь, успех и ощущение дома"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items.forEach { (path, icon, words) ->
            GlassCard(onClick = { nav.navigate(path) }, padding = 16.dp) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The accent color follows the icon name: "heart" and "globe" get their own
                    // colors, and anything else, including "compass", gets gold.
                    val c = when (icon) {
                        "heart" -> Color(0xFFFF8A8E)
                        "globe" -> Color(0xFF7193EA)
                        else -> Palette.gold
                    }
                    // The circle uses the same color at 13% alpha, so the icon stands out against
                    // its own tint.
                    Box(Modifier.size(48.dp).clip(CircleShape).background(c.copy(alpha = 0.13f)),
                        contentAlignment = Alignment.Center) {
                        Icon(namedIcon(icon), null,
                            Modifier.size(24.dp), tint = c)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(words.first, style = Type.h3.copy(fontSize = 17.sp))
                        Text(words.second, style = Type.small)
                    }
                    if (!open) Icon(AppIcons.lock, "Закрыто",
                        Modifier.size(18.dp), tint = Palette.gold)
                }
            }
        }
    }
}

/** Сохраняет настройку главного экрана на сервере и обновляет сессию; false при ошибке API. */
suspend fun setHomePref(app: GarvoviaApp, key: String, hidden: Boolean): Boolean = try {
    // Example: key "hideYear" with hidden true posts {"hideYear": true}.
    val body = buildJsonObject { put(key, JsonPrimitive(hidden)) }
    // The session is refreshed after the post so that session.me carries the new setting. An
    // ApiError from either call returns false, and other exceptions propagate to the caller.
    app.api.post("/api/me/home", body); app.session.refresh(); true
} catch (_: ApiError) { false }
