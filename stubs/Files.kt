// Stand-in for the app's backend server (used by tests and the start run only):
// binary answers — placeholder images, PDFs written by hand, WAV audio, the APK download.
package com.garvovia.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

internal fun image(format: String, w: Int, h: Int, rgb: Int): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(rgb); g.fillRect(0, 0, w, h)
    g.color = Color(0xFFFFFF); g.drawOval(w / 4, h / 4, w / 2, h / 2)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
}

/** A disc whose colour follows the file name, as the site's SVG pictures come. */
internal fun svg(name: String): ByteArray =
    ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" height=\"64\" viewBox=\"0 0 64 64\">" +
        "<circle cx=\"32\" cy=\"32\" r=\"28\" fill=\"#%06X\"/></svg>".format(name.hashCode() and 0xFFFFFF)).toByteArray()

internal val PNG: ByteArray by lazy { image("png", 64, 64, 0x8B5CF6) }
internal val CARD_PNG: ByteArray by lazy { image("png", 540, 960, 0x4C1D95) }
internal val JPEG: ByteArray by lazy { image("jpg", 64, 64, 0xA78BFA) }

/** A one-page PDF whose page says [text] (ASCII only), with xref offsets computed. */
internal fun pdf(text: String): ByteArray {
    val safe = text.filter { it.code in 32..126 && it != '(' && it != ')' && it != '\\' }
    val stream = "BT /F1 18 Tf 72 720 Td ($safe) Tj ET"
    val objs = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val sb = StringBuilder("%PDF-1.4\n")
    val offs = objs.mapIndexed { i, body -> sb.length.also { sb.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offs.forEach { sb.append("%010d 00000 n \n".format(it)) }
    sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.US_ASCII)
}

/** 1 s of a quiet 440 Hz tone, PCM 8 kHz mono 8-bit. */
internal val WAV: ByteArray by lazy {
    val n = 8000
    val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVE".toByteArray())
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
    b.put("data".toByteArray()).putInt(n)
    for (i in 0 until n) b.put((128 + 20 * sin(2 * PI * 440 * i / 8000.0)).toInt().toByte())
    b.array()
}

/**
 * In this stub the download is a 4096-byte buffer that begins with the ZIP local-header signature
 * and is then filled with a repeating byte pattern, so it is not a complete ZIP archive and cannot
 * be installed, unlike a real APK.
 */
internal val APK: ByteArray by lazy { ByteArray(4096) { (it * 31 + 7).toByte() }.also { "PK\u0003\u0004".toByteArray().copyInto(it) } }

internal fun bin(type: String, bytes: ByteArray, status: Int = 200) = Res(status, type, bytes)

internal fun StubServer.routeFiles(r: Req): Res? = when {
    r.m("GET", "/static/(.+)\\.svg") -> bin("image/svg+xml", svg(r.g(0)))
    r.m("GET", "/static/.+") -> bin("image/png", PNG)
    r.m("GET", "/s/.+") -> bin("image/png", CARD_PNG)
    r.m("GET", "/api/card/([^/]+)\\.png") -> if (reports[r.g(0)] == null) err(404, "Не найдено") else bin("image/png", CARD_PNG)
    r.m("GET", "/api/me/avatar\\.jpg") -> { val u = userOf(r); if (u == null) needLogin() else bin("image/jpeg", u.photo ?: JPEG) }
    r.m("GET", "/(report|numerology|matrix/pair|astrology|astrology/pair|astrology/solar|human-design)/([^/]+)/pdf") -> {
        val rp = reports[r.g(1)]
        if (rp == null) err(404, "Не найдено")
        else if (!rp.open) err(402, "Книга откроется после оплаты разбора")
        else bin("application/pdf", pdf("Garvovia report ${rp.id} (${rp.kind})"))
    }
    r.m("GET", "/audio/([^/]+)\\.wav") -> bin("audio/wav", WAV)
    r.m("GET", "/download/android") -> {
        val start = r.range?.let { Regex("""bytes=(\d+)-""").find(it)?.groupValues?.get(1)?.toLongOrNull() }
        when {
            start == null -> bin("application/vnd.android.package-archive", APK).also { it.headers["Accept-Ranges"] = "bytes" }
            start >= APK.size -> bin("text/plain", ByteArray(0), 416).also { it.headers["Content-Range"] = "bytes */${APK.size}" }
            else -> bin("application/vnd.android.package-archive", APK.copyOfRange(start.toInt(), APK.size), 206)
                .also { it.headers["Content-Range"] = "bytes $start-${APK.size - 1}/${APK.size}"; it.headers["Accept-Ranges"] = "bytes" }
        }
    }
    r.m("GET", "/stub/pay/([^/]+)") -> html(200, "<h1>Оплата недоступна</h1><p>Это тестовый стенд: заказ ${r.g(0)} нельзя оплатить.</p>")
    else -> null
}
