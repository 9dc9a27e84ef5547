/*
 * Prepares SVG diagram markup and fonts for rendering with AndroidSVG. Three fixed CSS strings
 * style the matrix, bodygraph and natal wheel diagrams by class name. prepare() adds a vertical
 * offset to some text elements and puts the chosen CSS in a `<style>` element right after the
 * opening root tag. registerFonts() installs a resolver on the SVG class that maps font-family
 * names found in that CSS to bundled font resources, so it only affects rendering done after it
 * has been called.
 */
package com.garvovia.app.ui.components

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.res.ResourcesCompat
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGExternalFileResolver
import com.garvovia.app.R

/**
 * Общая обвязка векторных схем.
 *
 * Схемы стилизуются через классы элементов + `<style>`, который подставляется
 * в SVG, а имена семейств из `font-family` ("Cormorant Garamond", "Golos Text")
 * разрешаются на R.font-ресурсы.
 */
internal object SvgStyles {

    /**
     * Quoted because the family names contain spaces; the quoted form is interpolated into the CSS
     * strings below as a valid font-family value.
     */
    private const val SERIF = "'Cormorant Garamond'"
    private const val SANS = "'Golos Text'"

    /** Полный CSS схемы матрицы. */
    val MATRIX: String = """
        .mx-ring { fill: none; stroke: rgba(196,181,253,.35); stroke-width: 1.4; }
        .mx-tick { stroke: rgba(196,181,253,.45); stroke-width: 1; }
        .mx-tick--major { stroke: #C4B5FD; stroke-width: 1.6; }
        .mx-age { font-family: ${SANS}; font-weight: 600; font-size: 14px; fill: #C4B5FD; text-anchor: middle; }
        .mx-rv { font-family: ${SANS}; font-size: 11px; fill: #ABA0C4; text-anchor: middle; }
        .mx-rv--now { font-weight: 700; fill: #EDE9FE; font-size: 13px; }
        .mx-now { fill: #C4B5FD; }
        .mx-sq { fill: none; stroke: rgba(247,228,180,.75); stroke-width: 1.6; stroke-linejoin: round; }
        .mx-axis { stroke: rgba(196,181,253,.25); stroke-width: 1; }
        .mx-male { stroke: #7C8CFF; stroke-width: 1.4; stroke-dasharray: 5 4; }
        .mx-female { stroke: #FF7AB6; stroke-width: 1.4; stroke-dasharray: 5 4; }
        .mx-chan { stroke: #4CD28E; stroke-width: 1.6; }
        .mx-cap { font-family: ${SERIF}; font-style: italic; font-size: 13px; text-anchor: middle; }
        .mx-cap--male { fill: #9AA6FF; }
        .mx-cap--female { fill: #FF9CC8; }
        .mx-sign { font-family: ${SERIF}; font-weight: 700; font-size: 19px; text-anchor: middle; }
        .mx-sign--money { fill: #5BE3A0; }
        .mx-sign--love { fill: #FF7AB6; }
        .mx-hit { fill: none; }
        .mx-dot { stroke: rgba(255,255,255,.55); stroke-width: 1.2; }
        .mx-num { font-family: ${SERIF}; font-weight: 700; text-anchor: middle; }
        .mx-node--xl .mx-num { font-size: 23px; }
        .mx-node--m .mx-num { font-size: 16px; }
        .mx-node--s .mx-num { font-size: 14px; }
    """.trimIndent()

    /** CSS схемы чакр (bodygraph). */
    val BODYGRAPH: String = """
        .bg-track { fill: none; stroke: rgba(196,181,253,.14); stroke-width: 5; stroke-linecap: round; stroke-linejoin: round; }
        .bg-ch { fill: none; stroke-width: 5; stroke-linecap: round; stroke-linejoin: round; }
        .bg-ch--personality { stroke: #F5F1FF; }
        .bg-ch--design { stroke: #E5484D; }
        .bg-ch--striped { stroke-dasharray: 5 5; stroke-linecap: butt; }
        .bg-center { fill: rgba(13,8,32,.94); stroke: rgba(196,181,253,.5); stroke-width: 1.5; stroke-linejoin: round; }
        .bg-center--head.is-defined, .bg-center--g.is-defined { fill: #F2C94C; stroke: #F2C94C; }
        .bg-center--ajna.is-defined { fill: #5FBF7F; stroke: #5FBF7F; }
        .bg-center--throat.is-defined, .bg-center--spleen.is-defined, .bg-center--solar.is-defined, .bg-center--root.is-defined { fill: #B9845A; stroke: #B9845A; }
        .bg-center--heart.is-defined, .bg-center--sacral.is-defined { fill: #E5484D; stroke: #E5484D; }
        .bg-gate circle { fill: #120B28; stroke: rgba(196,181,253,.35); stroke-width: 1; }
        .bg-gate text { fill: #ABA0C4; font-family: ${SANS}; font-weight: 600; font-size: 8px; text-anchor: middle; }
        .bg-gate.is-on circle { fill: #F5F1FF; stroke: #120B28; }
        .bg-gate.is-on text { fill: #1A0B33; }
        .bg-arrow { fill: none; stroke-width: 3; stroke-linecap: round; stroke-linejoin: round; }
        .bg-arrow--design { stroke: #E5484D; }
        .bg-arrow--personality { stroke: #F5F1FF; }
    """.trimIndent()

    /** CSS натального колеса. */
    val WHEEL: String = """
        .wh-sign { stroke: rgba(196,181,253,.35); stroke-width: 1; }
        .wh-sign--fire { fill: rgba(229,72,77,.12); }
        .wh-sign--earth { fill: rgba(95,191,127,.12); }
        .wh-sign--air { fill: rgba(242,201,76,.12); }
        .wh-sign--water { fill: rgba(96,165,250,.12); }
        .wh-glyph path { fill: none; stroke-width: 1.5; stroke-linecap: round; stroke-linejoin: round; }
        .wh-glyph--fire path { stroke: #FF8A8E; }
        .wh-glyph--earth path { stroke: #7FD69C; }
        .wh-glyph--air path { stroke: #F2D27A; }
        .wh-glyph--water path { stroke: #8DB8FF; }
        .wh-tick { stroke: rgba(196,181,253,.45); stroke-width: 1; }
        .wh-ring { fill: none; stroke: rgba(196,181,253,.45); stroke-width: 1; }
        .wh-cusp { stroke: rgba(196,181,253,.3); stroke-width: 1; }
        .wh-cusp--angle { stroke: #EDE9FE; stroke-width: 2; }
        .wh-house { fill: #ABA0C4; font-family: ${SANS}; font-weight: 600; font-size: 11px; text-anchor: middle; }
        .wh-angle { fill: #EDE9FE; font-family: ${SANS}; font-weight: 700; font-size: 13px; text-anchor: middle; }
        .wh-planet path { fill: none; stroke: #F5F1FF; stroke-width: 1.6; stroke-linecap: round; stroke-linejoin: round; }
        .wh-pin { fill: none; stroke: rgba(196,181,253,.5); stroke-width: 1; }
        .wh-deg { fill: #ABA0C4; font-family: ${SANS}; font-weight: 600; font-size: 10.5px; text-anchor: middle; }
        .wh-asp { fill: none; stroke-width: 1.2; }
        .wh-asp--harmony { stroke: #60A5FA; }
        .wh-asp--tension { stroke: #E5484D; }
        .wh-asp--adjust { stroke: #A3E635; stroke-dasharray: 4 3; }
    """.trimIndent()

    /** Элементы, чей текст должен центрироваться по y на точке (dy=".35em"). */
    private val CENTRAL = Regex("<text class=\"(mx-num|mx-age|mx-rv[^\"]*|mx-sign[^\"]*)\"")

    /** Подставляет `<style>` и центральную вертикалку (dy) в SVG. */
    fun prepare(svg: String, css: String): String {
        // Matches an opening text tag whose first attribute is class, with the class being exactly
        // mx-num or mx-age, or starting with mx-rv or mx-sign. The dy attribute is appended after
        // the class value, so `<text class="mx-rv mx-rv--now" x="5">` becomes `<text class="mx-rv
        // mx-rv--now" dy=".35em" x="5">`, which moves the glyphs down to sit centred on their y.
        val withDy = CENTRAL.replace(svg) { m -> "${m.value} dy=\".35em\"" }
        // Finds the '>' that closes the root tag, so the style element becomes its first child.
        val close = withDy.indexOf('>', withDy.indexOf("<svg"))
        // If there is no '>' at all, the markup is returned with only the dy change and no CSS.
        if (close < 0) return withDy
        // Example: for "<svg a><g/>", close is 6, so the result is "<svg a>" + style + "<g/>".
        return withDy.substring(0, close + 1) +
            "<style>$css</style>" + withDy.substring(close + 1)
    }

    /**
     * Разрешает имена семейств из чертежей (Cormorant Garamond / Golos Text)
     * на реальные Typeface из res/font.
     */
    fun registerFonts(context: Context) {
        // Keeps the application context rather than the passed one, because the resolver lives on
        // after this call and would otherwise hold a possibly shorter-lived context.
        val app = context.applicationContext
        // The resolver is registered on the SVG class, not on one document, so it serves every
        // later render.
        SVG.registerExternalFileResolver(object : SVGExternalFileResolver() {
            override fun resolveFont(
                fontFamily: String?,
                fontWeight: Int,
                fontStyle: String?,
            ): Typeface? {
                // A null family becomes "", which matches no branch and yields null. Lowercasing
                // lets "Cormorant Garamond" match "cormorant".
                val name = fontFamily.orEmpty().lowercase()
                // The else branch returns null from resolveFont itself, so unknown families are
                // left to the library's own handling.
                val res = when {
                    // Only the exact style "italic" picks the italic file; any other style value
                    // gets the upright one.
                    name.contains("cormorant") ->
                        if (fontStyle == "italic") R.font.cormorant_italic else R.font.cormorant
                    // Golos has a single resource whatever the requested style.
                    name.contains("golos") -> R.font.golos
                    else -> return null
                }
                // A resource that fails to load also gives null instead of throwing.
                val family = ResourcesCompat.getFont(app, res) ?: return null
                // Creating a typeface with a numeric weight needs API 28 or higher. On older
                // devices the loaded family is returned unchanged, so CSS weights such as 600 or
                // 700 are not applied here.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Example: for .mx-sign (weight 700, no style), this creates a 700-weight,
                    // non-italic typeface from the upright Cormorant family.
                    Typeface.create(family, fontWeight, fontStyle == "italic")
                } else family
            }
        })
    }
}
