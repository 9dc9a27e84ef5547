package com.garvovia.app.ui.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.garvovia.app.data.Me
import com.garvovia.app.ui.components.ScreenColumn
//import com.garvovia.app.ui.practices.PracticesHome
import com.garvovia.app.ui.theme.Type

/** ToolScreen — dispatches by tool id to the tool's own screen; unknown ids show the
 * "not available" stub. */
@Composable
fun ToolScreen(me: Me, id: String, query: String, nav: NavController) {
  // Ids must match exactly; any other spelling or case lands in the stub. Practices is the only
  // tool that is not given the query.
  when (id) {
//    "astrology" -> AstrologyScreen(me, query, nav)
//    "numerology" -> NumerologyScreen(me, query, nav)
//    "practices" -> PracticesHome(me, nav)
//    "human-design" -> HumanDesignScreen(me, query, nav)
    "tarot" -> TarotScreen(me, query, nav)
//    "destiny-matrix" -> MatrixScreen(me, query, nav)
    else -> ScreenColumn(title = "Разбор недоступен", onBack = { nav.popBackStack() }) {
      Text("Попробуй ещё раз", style = Type.body)
    }
  }
}

// LOCAL (tarot branch only, until the tools branch brings MatrixScreen.kt in): its queryUri.
fun queryUri(q: String): android.net.Uri = android.net.Uri.parse("https://x/" + q)
