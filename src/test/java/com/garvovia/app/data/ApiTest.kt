/*
 * Tests Api against the test server: how an error answer becomes an ApiError, how a GET falls back
 * to its last answer when the connection fails while a POST does not, and which headers every
 * request carries. The field initialiser calls connect before each test, which sets the base URL
 * and Russian. tearDown resets both shared switches so that later tests see a working server and
 * the currency flag off.
 */
package com.garvovia.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import com.garvovia.app.ui.components.PayCurrency
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiTest {
    private val app = TestApp.connect()
    private val api = app.api

    @After fun tearDown() { TestApp.server.failAll = false; PayCurrency.usd = false }

    @Test
    fun errorBodyBecomesApiErrorWithTheServersMessage() = runBlocking {
        TestApp.server.failAll = true
        try {
            api.get("/api/tools"); fail()
        } catch (e: ApiError) {
            assertEquals(500, e.status)
            assertEquals("Сервер временно недоступен", e.message)
        }
    }

    @Test
    fun getIsAnsweredFromTheStashWhenTheConnectionFails() = runBlocking {
        // This live answer is the one kept; the offline call below must return exactly the same
        // value.
        val live = api.get("/api/tools")
        assertFalse(api.offline.value)
        // Nothing listens there: the connection is refused.
        api.baseUrl = "http://127.0.0.1:1"
        assertEquals(live, api.get("/api/tools"))
        assertTrue(api.offline.value)
        try {
            api.post("/api/tools"); fail()
        } catch (e: ApiError) {
            // Status 0 marks an error that came with no HTTP answer at all.
            assertEquals(0, e.status)
        }
    }

    @Test
    fun everyRequestCarriesTheClientHeaders() {
        PayCurrency.usd = true
        // it.request is the request as the client sent it, so headers added inside the client
        // appear on it.
        val sent = api.http.newCall(Request.Builder().url(api.url("/api/me")).build()).execute().use { it.request }
        assertEquals("android", sent.header("X-Garvovia-Client"))
        assertEquals("USD", sent.header("X-Pay-Currency"))
        assertEquals("ru", sent.header("Accept-Language"))
        assertEquals("GarvoviaAndroid/1.0.169", sent.header("User-Agent"))
    }
}
