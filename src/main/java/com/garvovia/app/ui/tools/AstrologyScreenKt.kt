package com.garvovia.app.ui.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.garvovia.app.garvovia
import com.garvovia.app.data.HdBook
import com.garvovia.app.data.LockedTitle
import com.garvovia.app.data.Me
import com.garvovia.app.ui.components.BookChapters
import com.garvovia.app.ui.components.OutlineButton
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.components.PaySheet
import com.garvovia.app.ui.components.PdfButton
import com.garvovia.app.ui.components.Purchase
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

// Draws a book's PDF block, its chapter list, the unlock panel and the payment sheet.
// While the book is still being built it is reloaded every few seconds.
@Composable
private fun AstroBookPart(
    me: Me, bookId: String, book: HdBook, credits: List<LockedTitle>, price: Int?, isUnlocked: Boolean,
    pdfUrl: String, pdfName: String, pdfTag: String, productId: String, title: String,
    buyPath: String, refresh: suspend () -> HdBook, onPurchased: () -> Unit, onReset: () -> Unit,
) {
    val api = LocalContext.current.garvovia.api
    // Keyed on book, so a new book from the caller replaces any copy this screen reloaded.
    val currentBook = remember(book) { mutableStateOf(book) }
    val showPay = remember { mutableStateOf(false) }
    val bookPending = readBook(currentBook).pending
    // Keyed on the pending flag, so the loop restarts when a refresh turns pending back on and
    // stops once it is false; the 4_000 ms delay comes before the first reload.
    LaunchedEffect(bookId, bookPending) {
        while (readBook(currentBook).pending) {
            delay(4_000)
            // A failed refresh is dropped and the old book is kept, so polling goes on until a
            // fetch returns with pending false.
            val fresh = runCatching { refresh() }.getOrNull()
            if (fresh != null) updateBook(currentBook, fresh)
        }
    }

    // The PDF block appears only when credits are empty; otherwise the unlock panel is shown
    // instead.
    if (credits.isEmpty()) {
        if (readBook(currentBook).pending) Text("Собираем PDF файл…", style = Type.h3.copy(color = Palette.accentHi))
        else PdfButton(path = pdfUrl, fileName = pdfName, mediaType = pdfTag)
    }
    BookChapters(book = readBook(currentBook), unlocked = credits.isNotEmpty())

    if (credits.isNotEmpty() && !readBook(currentBook).pending) {
        Panel {
            Text(title, style = Type.h3)
            OutlineButton("Открыть", { setFlag(showPay, value = true) })
        }
    }
    OutlineButton("Новый расчёт", onReset)

    if (readFlag(showPay)) {
        val create: suspend (JsonObject) -> JsonObject = remember(api, buyPath) { { data -> api.post(buyPath, data) } }
        val purchase = Purchase(
            id = productId, price = price ?: 0,
            action = "Открыть", urlLabel = "${readBook(currentBook).total} глав", canPay = isUnlocked,
            create = create,
        )
        val onClose = remember { { setFlag(showPay, value = false) } }
        val onPaid = remember(onPurchased) { { dismissPaySheet(onPurchased, showPay) } }
        PaySheet(purchase = purchase, onClose = onClose, onPaid = onPaid)
    }
}

private fun readBook(state: MutableState<HdBook>): HdBook {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The sheet is hidden before the purchase callback runs.
 */
private fun dismissPaySheet(pay: () -> Unit, state: MutableState<Boolean>) {
    setFlag(state, value = false)
    pay()
}
