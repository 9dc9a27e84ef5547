package com.garvovia.app.ui.tools

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import com.garvovia.app.data.Me

/**
 * Человекочитаемые названия пакетов по их ключам.
 */
val TIER_NAMES = mapOf(
    "free" to "бесплатно",
    "t1" to "Полный разбор",
    "t2" to "Максимум",
    "pair" to "Полный разбор",
)

private val NUMERALS = mapOf("t1" to "I", "t2" to "XXI", "upgrade" to "XXI", "pair" to "VI")

/**
 * Prefixing a scheme and host makes the string parse as a hierarchical URI, which
 * getQueryParameter needs.
 */
fun queryUri(q: String): Uri = Uri.parse("https://x/" + q)

@Composable
fun MatrixScreen(me: Me, query: String, nav: NavController) {
    val uri = queryUri(query)
    // «c» открывает разбор с флагом false, «p» — с флагом true
    var pair by remember { mutableStateOf(uri.getQueryParameter("c")?.let { it to false } ?: uri.getQueryParameter("p")?.let { it to true }) }
    // Copied into a local val so the null check smart-casts; the delegated var cannot be
    // smart-cast.
    val current = pair
    if (current == null) {
        MatrixHome(me, nav) { id, isF -> pair = id to isF }
    } else {
        MatrixReportScreen(me, current.first, current.second, nav) {
            // если разбор открыт по ссылке — «назад» возвращает на предыдущий экран, иначе на главную матрицы
            if (uri.getQueryParameter("c") != null || uri.getQueryParameter("p") != null) nav.popBackStack()
            else pair = null
        }
    }
}

/**
 * Разбор дроби для плашки на главной ("1 / 1") и числитель/знаменатель для большого
 * рендера на экране разбора. Основа (бесплатная) — всегда потрачена и в числитель
 * дроби не попадает (считается неизменной «точкой входа» в систему), числитель строится
 * только из Ленорман — так плашка на главной отражает реальный путь заказчика:
 * 1 → 2 → 3... по мере покупки пакетов, уровни которых заведомо различаются (Ленорман
 * шагает только I→II→III), поэтому дробь становится секвенцией: числитель номер
 * последнего потраченного пакета, знаменатель фиксирован на III.
 */
fun parseFraction(tiers: List<String>): Triple<String, String, Boolean> {
    val num = tiers.map { it.uppercase() }
        .mapNotNull { NUMERALS[it] }
        .filter { it != "0" }
    val den = "III"
    // No matched tier gives "0"; several are joined with "+". The flag is always true.
    return Triple(if (num.isEmpty()) "0" else num.joinToString("+"), den, true)
}
