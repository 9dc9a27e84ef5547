/*
 * Pictures shared by the screens: an SVG bundled with the app (assets/icons, glyphs, art, viz),
 * drawn through AndroidSVG and tinted when asked; the tool's glyph; and a site picture that fades
 * into the card colour at its bottom edge, loaded by Coil through the app's client.
 */
package com.garvovia.app.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import com.caverock.androidsvg.SVG
import com.garvovia.app.garvovia
import com.garvovia.app.ui.theme.Palette

/** Размер, в котором SVG из assets переводится в картинку. */
private const val ASSET_PX = 256

/** SVG из assets приложения; tint перекрашивает его в один цвет. Нет файла — ничего не рисуется. */
@Composable
fun AssetSvg(path: String, modifier: Modifier = Modifier, tint: Color? = null) {
    val context = LocalContext.current
    val bitmap = remember(path) {
        runCatching {
            val svg = context.assets.open(path).use { SVG.getFromInputStream(it) }
            svg.setDocumentWidth(ASSET_PX.toFloat()); svg.setDocumentHeight(ASSET_PX.toFloat())
            Bitmap.createBitmap(ASSET_PX, ASSET_PX, Bitmap.Config.ARGB_8888)
                .also { svg.renderToCanvas(Canvas(it)) }
                .asImageBitmap()
        }.getOrNull()
    } ?: return
    Image(bitmap, contentDescription = null, modifier, contentScale = ContentScale.Fit, colorFilter = tint?.let { ColorFilter.tint(it) })
}

/** Знак инструмента (assets/glyphs/<id>.svg) в акцентном цвете. */
@Composable
fun ToolGlyph(id: String, modifier: Modifier = Modifier) =
    AssetSvg("glyphs/$id.svg", modifier, tint = Palette.accentHi)

/** Картинка с сайта во всю ширину; снизу она растворяется в цвете fade. */
@Composable
fun FadedPicture(path: String, modifier: Modifier = Modifier, ratio: Float = 16f / 9f, fade: Color = Palette.card) {
    val api = LocalContext.current.garvovia.api
    Box(modifier.fillMaxWidth().aspectRatio(ratio)) {
        AsyncImage(api.url(path), contentDescription = null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(0.55f to Color.Transparent, 1f to fade)))
    }
}
