/*
 * Hosts the app's main screen: a navigation graph of all inner screens, plus a bottom tab bar
 * whose highlighted tab is derived from the current route. On first composition it syncs the
 * profile time zone, then starts background sync and notifications. While on screen it consumes
 * return links pushed into the shared `returns` flow. Gender and email dialogs are drawn over
 * everything, depending on flags in `me.user`. `tabOfRoute` links the back stack to the bar, and
 * `TabBar` draws the tabs and navigates through `goTab`.
 */
package com.garvovia.app.ui.main

import android.Manifest
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.garvovia.app.garvovia
import com.garvovia.app.data.AppNotifications
import com.garvovia.app.data.Me
import com.garvovia.app.ui.components.AppIcons
import com.garvovia.app.ui.components.EmailDialog
import com.garvovia.app.ui.components.GenderDialog
import com.garvovia.app.ui.components.SpaceBackground
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.components.UpdateBanner
import com.garvovia.app.ui.components.namedIcon
import com.garvovia.app.ui.gift.GiftScreen
import com.garvovia.app.ui.plus.PlusScreen
import com.garvovia.app.ui.profile.AboutScreen
import com.garvovia.app.ui.profile.AccountSettingsScreen
import com.garvovia.app.ui.profile.ProfileScreen
import com.garvovia.app.ui.profile.SettingsScreen
import com.garvovia.app.ui.support.SupportScreen
import com.garvovia.app.ui.support.TicketScreen
import com.garvovia.app.ui.ask.AskQuestionScreen
import com.garvovia.app.ui.ask.AskScreen
import com.garvovia.app.ui.diary.DiaryScreen
import com.garvovia.app.ui.diary.DigestScreen
import com.garvovia.app.ui.dreams.DreamsScreen
import com.garvovia.app.ui.life.AcgScreen
import com.garvovia.app.ui.life.LifeScreen
import com.garvovia.app.ui.runes.RunesScreen
import com.garvovia.app.ui.harmony.HarmonyScreen
import com.garvovia.app.ui.hub.PracticesHubScreen
import com.garvovia.app.ui.practices.PracticeScreen
import com.garvovia.app.ui.sleep.SleepScreen
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import com.garvovia.app.ui.moon.HoroscopeScreen
import com.garvovia.app.ui.moon.MoonScreen
import com.garvovia.app.ui.today.TodayScreen
import com.garvovia.app.ui.tools.ToolScreen
import com.garvovia.app.ui.tools.ToolsScreen
import com.garvovia.app.ui.tools.YearScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * List order is the left-to-right order of the bar. Each route must match a NavHost destination
 * and the top-level list in `tabOfRoute`, or its pill is never highlighted. The "ask" tab is kept
 * only when `me.isOn("ask_stars")`. The newline in its title fills the two-line label height
 * reserved in `TabBar`.
 */
private val TABS = listOf(
    Tab("today", "Сегодня", AppIcons.today),
    Tab("tools", "Разборы", AppIcons.tools),
    Tab("ask", "Спроси\nу звёзд", namedIcon("spark4"), feature = "ask_stars"),
    Tab("practices", "Гармония", namedIcon("lotus")),
    Tab("profile", "Профиль", AppIcons.profile),
)

/** Основной экран: граф навигации и таб-бар внизу. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MainScreen(me: Me, returns: MutableStateFlow<Uri?>) {
    // The same controller is shared by NavHost, TabBar and `openHref`, so all three act on one
    // back stack.
    val nav = rememberNavController()
    // The filter runs again on every recomposition, so toggling a feature in `me` adds or removes
    // its tab. The destination itself stays in the graph either way.
    val tabs = TABS.filter { it.feature == null || me.isOn(it.feature) }
    // Reading the back stack as state recomposes MainScreen on every navigation. `route` is null
    // until the graph sets its first destination.
    val entry by nav.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    val context = LocalContext.current
    // The flow is collected only while the lifecycle is at least STARTED, so links that arrive in
    // the background are handled on return.
    val incoming by returns.collectAsStateWithLifecycle()
    // The result callback is empty: the outcome of the notification permission request is not
    // acted on here.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    // Стартовая синхронизация: часовой пояс профиля, затем фоновые задачи.
    LaunchedEffect(Unit) {
        // This call comes before `launch`, so the background tasks start only after it returns.
        // Because the effect is keyed on Unit, the whole block runs once per entry into
        // composition, with the `me` seen at that time.
        context.garvovia.session.syncTimeZone()
        // A child coroutine, so the notification setup below does not wait for the sync. It is
        // cancelled together with the effect when MainScreen leaves composition.
        launch { warmUpApi(context) }
        // Разрешение на уведомления запрашивается только на Android 13+.
        if (me.isOn("notifications")) {
            AppNotifications.start(context)
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that the request
            // is skipped, and when the permission is already granted nothing is shown.
            if (!AppNotifications.permitted(context) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ) {
                permission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
    // Ссылки возврата в приложение: /open ведёт на путь, /pay только сбрасывается.
    LaunchedEffect(incoming) {
        // A null value means no link is pending. Resetting the flow to null restarts this effect,
        // which then exits here.
        val uri = incoming ?: return@LaunchedEffect
        when (uri.path) {
            "/open" -> {
                // The flow is cleared before navigating so that a later recomposition does not
                // open the same link again. A link with no `path` parameter is consumed without
                // navigating. Links with any other path stay in the flow untouched.
                returns.value = null
                uri.getQueryParameter("path")?.let { nav.openHref(context, it) }
            }
            "/pay" -> returns.value = null
        }
    }

    // Актуальный снимок `me` для экранов NavHost, чей граф строится лишь при
    // композиции.
    val meState = rememberUpdatedState(me)
    // The offline flag only toggles the "Офлайн-режим" badge drawn over the screens.
    val offline by context.garvovia.api.offline
        .collectAsStateWithLifecycle()

    // Принудительный выбор пола поверх всего приложения.
    me.user?.takeIf { it.needGender }?.let { GenderDialog() }
    // Подтверждение email: `verifyNeeded` — подтвердить почту; `needEmail` —
    // привязать почту. «Позже» прячет диалог, пока не сменятся эти данные.
    me.user?.takeIf { it.verifyNeeded || it.needEmail }?.let { pending ->
        var dismissed by remember(pending.needEmail, pending.emailPending) { mutableStateOf(false) }
        // The gender dialog takes priority, so both dialogs are never open at once. `dismissed` is
        // remembered with keys `needEmail` and `emailPending` only: a change in `verifyNeeded`
        // alone does not bring the dialog back.
        if (!dismissed && !pending.needGender) {
            EmailDialog(pending) { dismissed = true }
        }
    }

    // The screen column gets `weight(1f)`, so the tab bar is measured first and the screens fill
    // all the height that remains.
    SpaceBackground {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Box(Modifier.weight(1f)) {
                NavHost(
                    navController = nav,
                    startDestination = "today",
                    modifier = Modifier.fillMaxSize(),
                ) {
                // Destinations read `meState.value` at composition rather than a captured `me`, so
                // they see the latest profile without the graph being rebuilt.
                composable("today") { TodayScreen(meState.value, nav) }
                composable("tools") { ToolsScreen(meState.value, nav) }
                composable("diary") { DiaryScreen(meState.value, nav) }
                composable("digest") { DigestScreen(nav) }
                composable("profile") { ProfileScreen(meState.value, nav) }
                composable("sleep") { SleepScreen() }
                composable("practices") { PracticesHubScreen(meState.value, nav) }
                // `date` defaults to an empty string, so plain "moon" is a valid route as well as
                // "moon?date=…".
                composable(
                    "moon?date={date}",
                    arguments = listOf(navArgument("date") { defaultValue = "" }),
                ) { back ->
                    MoonScreen(meState.value, back.arguments?.getString("date") ?: "", nav)
                }
                composable("ask") { AskScreen(meState.value, nav) }
                // q — вопрос для «Спроси у звёзд».
                composable("askq/{q}") { back -> AskQuestionScreen(meState.value, nav, back.arguments?.getString("q").orEmpty()) }
                composable("dreams") { DreamsScreen(meState.value, nav) }
                composable("runes") { RunesScreen(nav) }
                composable("harmony") { HarmonyScreen(nav) }
                composable("life/{kind}") { back -> LifeScreen(meState.value, back.arguments?.getString("kind").orEmpty(), nav) }
                composable("acg") { AcgScreen(meState.value, nav) }
                composable("plus") { PlusScreen(meState.value, nav) }
                composable("gift") { GiftScreen(meState.value, nav) }
                composable("gift/{id}") { back -> GiftScreen(meState.value, nav, open = back.arguments?.getString("id")) }
                composable("support") { SupportScreen(nav) }
                composable("support/{id}") { back -> TicketScreen(back.arguments?.getString("id") ?: "", nav) }
                composable("settings") { SettingsScreen(meState.value, nav) }
                composable("account") { AccountSettingsScreen(meState.value, nav) }
                composable("about") { AboutScreen(nav) }
                composable("year") { YearScreen(meState.value, nav) }
                composable("horoscope/{date}") { back -> HoroscopeScreen(back.arguments?.getString("date") ?: "", nav) }
                // `q` is optional with an empty default; `id` is required, so a route like
                // "tool/x" matches this destination.
                composable(
                    "tool/{id}?q={q}",
                    arguments = listOf(navArgument("q") { defaultValue = "" }),
                ) { back ->
                    ToolScreen(meState.value, back.arguments?.getString("id") ?: "", back.arguments?.getString("q") ?: "", nav)
                }
                composable("practice/{id}") { back -> PracticeScreen(meState.value, back.arguments?.getString("id") ?: "", nav) }
                // `path` defaults to an empty string, so "page" with no query also matches.
                composable(
                    "page?path={path}",
                    arguments = listOf(navArgument("path") { defaultValue = "" }),
                ) { back ->
                    PageScreen(back.arguments?.getString("path") ?: "", nav)
                }
                }
                // Баннер обновления поверх экранов.
                UpdateBanner(
                    Modifier.align(Alignment.BottomCenter)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )
                // The badge is aligned TopCenter below the status bar, so it overlays the current
                // screen and does not push its content down.
                if (offline) {
                    Text(
                        "Офлайн-режим",
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .statusBarsPadding()
                            .padding(top = 4.dp)
                            .clip(CircleShape)
                            .background(Palette.tabActive)
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        style = Type.small.copy(color = Palette.ink),
                    )
                }
            }
            // Таб-бар скрыт на экране сна и при открытой экранной клавиатуре.
            val imeVisible = WindowInsets.isImeVisible
            // The bar gets both the tab to highlight and the raw route. The route is used to
            // ignore taps on the screen that is already open.
            if (route != "sleep" && !imeVisible) TabBar(tabs, tab = tabOfRoute(if (route == Routes.TOOL) "tool/" + entry?.arguments?.getString("id") else route), route, nav)
        }
    }
}

/**
 * Maps a route to the tab it belongs to. The checks run in order and the first match wins. For
 * example, "askq/x" gives "ask" and "life/love" gives "profile". Null, or any route not listed,
 * gives null, and then no pill is active.
 */
private fun tabOfRoute(route: String?): String? = when {
    route == null -> null
    // Tab roots map to themselves. For this to work, these strings must equal the `route` values
    // in TABS.
    route in listOf("today", "tools", "ask", "practices", "profile") -> route
    route.startsWith("askq") -> "ask"
    // This line must stay above the general "tool/" check, or "tool/practices" would be claimed by
    // "tools". `startsWith("practice/")` needs the slash, so "practices" itself is handled by the
    // exact list above.
    route == "tool/practices" || route.startsWith("moon") || route.startsWith("horoscope") || route in listOf("runes", "dreams", "harmony", "diary") || route.startsWith("practice/") -> "practices"
    // Any other "tool/…" route and "year" highlight "tools".
    route.startsWith("tool/") || route == "year" -> "tools"
    // "life/…" and the listed settings-type screens highlight "profile". Account, gift, support
    // and the other linked screens return null.
    route.startsWith("life/") || route in listOf("acg", "plus", "settings", "about") -> "profile"
    else -> null // связанные экраны
}

/** Нижний таб-бар: оболочка и пилюля активной вкладки. */
@Composable
private fun TabBar(
    tabs: List<Tab>,
    tab: String?,
    route: String?,
    nav: NavHostController,
) {
    // Градиент полосы над активной вкладкой.
    val brand = Brush.linearGradient(listOf(Color(0xFF7193EA), Color(0xFF5ED6C0), Color(0xFFF2B27A)))
    // A single shape is shared by the shadow, clip and border, so all three follow the same 26dp
    // corners.
    val pill = RoundedCornerShape(26.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .background(Palette.void) // тёмная полоса под оболочкой
            .navigationBarsPadding()
            .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
    ) {
        // `IntrinsicSize.Min` height, combined with `fillMaxHeight` on each child, makes every
        // pill as tall as the tallest one, with 46dp as the floor.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .shadow(18.dp, pill, clip = false, ambientColor = Color.Black, spotColor = Color.Black)
                .clip(pill)
                .background(Color(0xF50D1221))
                .border(1.dp, Color(0x1AFFFFFF), pill)
                .padding(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
        // When `tab` is null, no entry is active and no gradient strip is drawn.
        tabs.forEach { t ->
            val active = t.route == tab
            val pillShape = RoundedCornerShape(20.dp)
            // A custom interaction source with `indication = null` removes the ripple while
            // keeping the tap target.
            val src = remember { MutableInteractionSource() } // без «волны» на тач
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight() // одинаковая высота пилюль
                    .heightIn(min = 46.dp) // пилюля ≥46dp
                    .clip(pillShape)
                    .background(if (active) Color(0x16FFFFFF) else Color.Transparent)
                    .clickable(interactionSource = src, indication = null) {
                        // A tap on the exact current route does nothing. A tap on the active tab
                        // from one of its inner screens, such as "tool/x" under "tools", still
                        // calls `goTab`.
                        if (t.route != route) nav.goTab(t.route)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Градиентная полоса над активной вкладкой.
                if (active) Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth(0.4f)
                        .height(2.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(brand),
                )
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp),
                ) {
                    // Active items use `Palette.ink`; inactive ones share the grey that is
                    // repeated in the label style below.
                    val itemColor = if (active) Palette.ink else Color(0xFF7C879E)
                    Icon(t.icon, null, Modifier.size(21.dp), tint = itemColor)
                    // Высота под две строки подписи, чтобы пилюли были ровными.
                    val lbl = Type.tab.copy(
                        color = if (active) Palette.ink else Color(0xFF7C879E),
                        fontSize = 10.5.sp, fontWeight = FontWeight.Medium, lineHeight = 11.5.sp,
                    )
                    // The height is twice the 11.5sp line height, which is 23sp converted to dp
                    // with the current density. With `maxLines = 2`, one-line labels are centred
                    // in the same space, so the icons line up across tabs.
                    Box(
                        Modifier.height(with(LocalDensity.current) { (lbl.lineHeight * 2).toDp() }),
                        contentAlignment = Alignment.Center,
                    ) { Text(t.title, style = lbl, textAlign = TextAlign.Center, maxLines = 2) }
                }
            }
        }
        }
    }
}
