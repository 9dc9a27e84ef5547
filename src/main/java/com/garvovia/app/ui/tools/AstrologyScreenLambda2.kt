package com.garvovia.app.ui.tools

import androidx.compose.runtime.Composer
import com.garvovia.app.data.HdBook
import com.garvovia.app.data.Me

/**
 * Holds every argument of astrologyScreenLambda, so it can be called again with only a Composer
 * and flags. changed and changed1 are passed on exactly as they were given.
 */
class AstrologyScreenLambda2(
    val me: Me,
    val what: String,
    val book: HdBook,
    val titles: List<String>,
    val price: Int?,
    val demoMode: Boolean,
    val text1: String,
    val text2: String,
    val text3: String,
    val text4: String,
    val text5: String,
    val text6: String,
    val onPay: (String) -> Unit,
    val onOpen: () -> Unit,
    val onClose: () -> Unit,
    val changed: Int,
    val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) = astrologyScreenLambda(
        me,
        what,
        book,
        titles,
        price,
        demoMode,
        text1,
        text2,
        text3,
        text4,
        text5,
        text6,
        onPay,
        onOpen,
        onClose,
        changed,
        changed1,
        composer,
        flags,
    )
}
