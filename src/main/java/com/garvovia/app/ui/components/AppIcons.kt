package com.garvovia.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Каталог линейных иконок приложения.
 */
object AppIcons {
    /** Солнце с лучами. */
    val today: ImageVector = lineIcon(
        "today",
        circle(12f, 12f, 4f),
        "M12 2.5v2M12 19.5v2M2.5 12h2M19.5 12h2M5.3 5.3l1.4 1.4M17.3 17.3l1.4 1.4M5.3 18.7l1.4-1.4M17.3 6.7l1.4-1.4",
    )

    /** Сетка из четырёх квадратов. */
    val tools: ImageVector = lineIcon(
        "tools",
        roundRect(3.5f, 3.5f, 7f, 7f, 2f),
        roundRect(13.5f, 3.5f, 7f, 7f, 2f),
        roundRect(3.5f, 13.5f, 7f, 7f, 2f),
        roundRect(13.5f, 13.5f, 7f, 7f, 2f),
    )

    /** Тетрадь в линейку. */
    val diary: ImageVector = lineIcon(
        "diary",
        "M6 3.5h10.5a2 2 0 0 1 2 2v13a2 2 0 0 1-2 2H6z",
        "M6 3.5a2 2 0 0 0-2 2v13a2 2 0 0 0 2 2M9.5 8.5h5.5M9.5 12h5.5",
    )

    /** Силуэт человека по плечи. */
    val profile: ImageVector = lineIcon(
        "profile",
        circle(12f, 8.5f, 4f),
        "M4.5 20.5c1.2-3.6 4-5.5 7.5-5.5s6.3 1.9 7.5 5.5",
    )

    /** Колокольчик. */
    val bell: ImageVector = lineIcon(
        "bell",
        "M6 16V11a6 6 0 0 1 12 0v5l1.5 2h-15z",
        "M10 20.5a2 2 0 0 0 4 0",
    )

    /** Часы. */
    val clock: ImageVector = lineIcon(
        "clock",
        circle(12f, 12f, 8.5f),
        "M12 7.5V12l3 2",
    )

    /** Замок. */
    val lock: ImageVector = lineIcon(
        "lock",
        roundRect(4.5f, 10.5f, 15f, 10f, 2f),
        "M8 10.5V8a4 4 0 0 1 8 0v2.5",
    )

    /** Шеврон вправо. */
    val chevron: ImageVector = lineIcon("chevron", "M9 5l7 7-7 7")

    /** Галочка. */
    val check: ImageVector = lineIcon("check", "M4.5 12.5l4.8 4.8 10.2-11")

    /** Стрелка назад. */
    val back: ImageVector = lineIcon("back", "M15 5l-7 7 7 7")

    /** Закрыть / убрать. */
    val close: ImageVector = lineIcon("close", "M6 6l12 12M18 6L6 18")

    /** Луна. */
    val moon: ImageVector = lineIcon(
        "moon",
        "M20 14.5A8 8 0 1 1 9.5 4a6.5 6.5 0 0 0 10.5 10.5z",
    )

    /** Туча с дождём. */
    val rain: ImageVector = lineIcon(
        "rain",
        "M7 14a4 4 0 0 1 .5-8 5 5 0 0 1 9.5 1.5A3.25 3.25 0 0 1 17 14z",
        "M8 17.5l-1 2.5M12 17.5l-1 2.5M16 17.5l-1 2.5",
    )

    /** Туча с молнией. */
    val storm: ImageVector = lineIcon(
        "storm",
        "M7 13a4 4 0 0 1 .5-8 5 5 0 0 1 9.5 1.5A3.25 3.25 0 0 1 17 13z",
        "M12.5 14.5L10 18.5h3.5L11 22",
    )

    /** Волны. */
    val waves: ImageVector = lineIcon(
        "waves",
        "M3 8c2 0 2-1.5 4.5-1.5S10 8 12 8s2-1.5 4.5-1.5S19 8 21 8",
        "M3 13c2 0 2-1.5 4.5-1.5S10 13 12 13s2-1.5 4.5-1.5S19 13 21 13",
        "M3 18c2 0 2-1.5 4.5-1.5S10 18 12 18s2-1.5 4.5-1.5S19 18 21 18",
    )

    /** Деревья. */
    val forest: ImageVector = lineIcon(
        "forest",
        "M8 3.5L3.5 11.5h9z",
        "M8 11.5v8",
        "M16 7l-4 7h8z",
        "M16 14v6",
        "M2.5 20.5h19",
    )

    /** Пламя. */
    val fire: ImageVector = lineIcon(
        "fire",
        "M12 21c-3.5 0-6-2.4-6-5.6 0-3.2 2.6-4.8 3.3-8.4.3 1.6 1.4 2.6 2.4 3 .2-2.9 1.5-5.2 3.8-7 0 3 3 5.5 3 9.2 0 4.1-2.8 8.8-6.5 8.8z",
    )

    /** Три волнистые линии. */
    val stream: ImageVector = lineIcon(
        "stream",
        "M4 5c2.5 0 3 2 5.5 2S13 5 15.5 5 19 7 20 7",
        "M4 11c2.5 0 3 2 5.5 2s3.5-2 6-2 3.5 2 4.5 2",
        "M4 17c2.5 0 3 2 5.5 2s3.5-2 6-2 3.5 2 4.5 2",
    )

    /** Миска с паром. */
    val bowl: ImageVector = lineIcon(
        "bowl",
        "M3.5 12.5h17a8.5 8.5 0 0 1-17 0z",
        "M9 21h6",
        "M8.5 9c0-1.2 1-1.6 1-2.8S8.5 4.6 8.5 3.5",
        "M12 9c0-1.2 1-1.6 1-2.8S12 4.6 12 3.5",
        "M15.5 9c0-1.2 1-1.6 1-2.8s-1-1.6-1-2.7",
    )

    /** Развернуть на весь экран. */
    val expand: ImageVector = lineIcon(
        "expand",
        "M4 9V4h5M20 9V4h-5M4 15v5h5M20 15v5h-5",
    )

    /** Скачать (стрелка над чертой). */
    val download: ImageVector = lineIcon(
        "download",
        "M12 4v11",
        "M7.5 10.5L12 15l4.5-4.5",
        "M5 20h14",
    )
}

/** Линейная иконка 24×24 из контуров SVG: белая обводка 1.6, скруглённые концы. */
fun lineIcon(name: String, vararg paths: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        paths.forEach {
            addPath(
                addPathNodes(it), fill = null, stroke = SolidColor(Color.White), strokeLineWidth = 1.6f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()

/** Контур окружности для lineIcon. */
fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"

/** Контур прямоугольника со скруглёнными углами для lineIcon. */
fun roundRect(x: Float, y: Float, w: Float, h: Float, r: Float): String =
    "M${x + r} ${y}h${w - 2 * r}a$r $r 0 0 1 $r ${r}v${h - 2 * r}a$r $r 0 0 1 ${-r} ${r}h${-(w - 2 * r)}a$r $r 0 0 1 ${-r} ${-r}v${-(h - 2 * r)}a$r $r 0 0 1 $r ${-r}z"
