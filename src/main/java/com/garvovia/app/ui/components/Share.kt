/*
 * Builds Android share-sheet intents for three cases: plain text, a card with its PNG image, and
 * an invite link to check compatibility. shareCard downloads the card image into a cache subfolder
 * on the IO dispatcher. If it gets no file, it falls back to shareText; otherwise it shares the
 * file through FileProvider. inviteToPair posts to the API and hands the returned URL to
 * shareText. ShareWide starts shareCard in a coroutine scoped to the composition.
 */
package com.garvovia.app.ui.components

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.garvovia.app.data.ApiError
import com.garvovia.app.data.InviteResult
import com.garvovia.app.data.ShareInfo
import com.garvovia.app.garvovia
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request

/** Диалог «Поделиться» текстом. */
fun shareText(context: Context, text: String, title: String = "Поделиться") {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text)
    // Без FLAG_ACTIVITY_NEW_TASK запуск из applicationContext упадёт с AndroidRuntimeException.
    context.startActivity(
        Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * Поделиться карточкой: текст со ссылкой + PNG карточки.
 *
 * Имя файла выводится из URL карточки, так что повторный тап не перекачивает
 * картинку. Если скачать не вышло — только текст.
 */
suspend fun shareCard(context: Context, s: ShareInfo) {
    // The shared text is the card text and its URL joined by a single space.
    val text = "${s.text} ${s.url}"
    val api = context.garvovia.api

    val png = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        // Takes the card path after the last "/s/" and turns slashes into dashes, so
        // "/x/s/ab/1.png" becomes "garvovia-ab-1.png". If "/s/" is absent, the whole card string
        // is used.
        val name = "garvovia-" +
            s.card.substringAfterLast("/s/").replace('/', '-')
        val target = File(dir, name)
        // A cached file is reused only if it is non-empty, so a zero-length file is downloaded
        // again.
        if (target.isFile && target.length() > 0) return@withContext target

        try {
            api.http.newCall(
                Request.Builder().url(api.url(s.card)).build()
            ).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val tmp = File(target.path + ".part")
                tmp.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                // If the rename fails, the result is null and only text is shared.
                if (!tmp.renameTo(target)) return@withContext null
                target
            }
        } catch (_: IOException) {
            // Ошибку сети не бросаем — откатываемся к тексту.
            null
        }
    }

    if (png == null) {
        shareText(context, text)
        return
    }

    // getUriForFile throws unless a FileProvider with this authority is configured to cover the
    // "shared" cache folder.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", png)
    val send = Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, text)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Текст и картинка дублируются в ClipData для целей, которые читают именно её.
    send.clipData = ClipData(
        ClipDescription("GarvoVia", arrayOf("image/png", ClipDescription.MIMETYPE_TEXT_PLAIN)),
        ClipData.Item(text, null, null, uri),
    )
    // The read grant is added to the chooser intent as well as the inner intent, so whichever app
    // is picked can open the URI.
    context.startActivity(
        Intent.createChooser(send, "Поделиться")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}

/**
 * Приглашение проверить совместимость по матрице судьбы: сервер выдаёт ссылку,
 * её отправляем текстом. Ошибку API показываем тостом.
 */
suspend fun inviteToPair(context: Context, birthDate: String? = null, calculationId: String? = null) {
    try {
        val api = context.garvovia.api
        // Дата рождения и id расчёта уходят в запрос, только если заданы.
        val inviteBody = buildJsonObject {
            // Null arguments are left out, so with neither value set the request body is an empty
            // JSON object.
            if (birthDate != null) put("birthDate", birthDate)
            if (calculationId != null) put("calculationId", calculationId)
        }
        val invite = api.decode(
            InviteResult.serializer(),
            api.post("/api/matrix/invite", inviteBody),
        )
        shareText(
            context,
            "Проверь нашу совместимость по матрице судьбы — нужна только дата рождения: ${invite.url}",
            title = "Проверить совместимость",
        )
    } catch (e: ApiError) {
        // Only ApiError is caught here; any other exception propagates to the caller.
        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
    }
}

/** "31081999" → "31.08.1999". */
fun dottedDate(d: String): String =
    if (d.length == 8) "${d.substring(0, 2)}.${d.substring(2, 4)}.${d.substring(4)}" else d

/** Кнопка «Поделиться» карточкой; без данных ничего не рисует. */
@Composable
fun ShareWide(info: ShareInfo?) {
    // When info is null, the composable renders nothing at all.
    if (info == null) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The coroutine is tied to the composition, so a share still running when the button leaves
    // the screen is cancelled.
    OutlineButton("Поделиться", onClick = { scope.launch { shareCard(context, info) } })
}

/** Открывает ссылку в приложении, которое её понимает: браузере, боте, почте. */
fun openExternal(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Открывает страницу сайта в браузере; путь вроде «/terms» дополняется адресом сервера. */
fun openInBrowser(context: Context, href: String) = openExternal(context, context.garvovia.api.url(href))

/**
 * Скачивает файл сайта (PDF-книгу, PNG-карточку) своим клиентом — с куками входа — в кэш
 * и открывает его в подходящем приложении через FileProvider. Ответ с ошибкой или обрыв связи
 * превращаются в ApiError.
 */
suspend fun openSiteFile(context: Context, path: String, fileName: String, mediaType: String) {
    val api = context.garvovia.api
    val file = withContext(Dispatchers.IO) {
        val target = File(File(context.cacheDir, "shared").apply { mkdirs() }, fileName)
        try {
            api.http.newCall(Request.Builder().url(api.url(path)).build()).execute().use { response ->
                if (!response.isSuccessful) throw ApiError(response.code, "Не удалось скачать файл: сервер ответил ошибкой ${response.code}.")
                target.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
            }
        } catch (e: IOException) {
            throw ApiError(0, "Нет связи с сервером. Проверь интернет и попробуй ещё раз.")
        }
        target
    }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    context.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, mediaType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** PDF по ссылке из текста разбора; имя файла — последний кусок пути. */
suspend fun openPdf(context: Context, href: String) =
    openSiteFile(context, href, href.substringBefore('?').trimEnd('/').substringBeforeLast("/pdf").substringAfterLast('/') + ".pdf", "application/pdf")

/** Кнопка скачивания книги-разбора в PDF; ошибка скачивания показывается под ней. */
@Composable
fun PdfButton(label: String, path: String, fileName: String, mediaType: String = "application/pdf") {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    OutlineButton(label, onClick = {
        error = null
        scope.launch { try { openSiteFile(context, path, fileName, mediaType) } catch (e: ApiError) { error = e.message } }
    })
    ErrorText(error)
}
