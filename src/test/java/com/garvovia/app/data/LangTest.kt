/*
 * Checks Lang.tr. With Russian set it returns text unchanged; after English is set it maps exact
 * Russian texts, and templates with a number filled in, to English. Text with no entry passes
 * through. The @After puts Russian back, because the language is app-wide and other tests read
 * Russian strings.
 */
package com.garvovia.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LangTest {
    @After fun back() = Lang.set(TestApp.app, "ru")

    @Test
    fun translatesExactTextsAndTemplatesOnceEnglishIsSet() {
        assertEquals("Назад", Lang.tr("Назад"))
        Lang.set(TestApp.app, "en")
        assertEquals("Back", Lang.tr("Назад"))
        // A template: the number 502 is carried from the Russian text into the English one.
        assertEquals("The server answered with error 502. Try again later.", Lang.tr("Сервер ответил ошибкой 502. Попробуй позже."))
        // Text with no entry stays as it is.
        assertEquals("Неизвестная строка", Lang.tr("Неизвестная строка"))
    }
}
