/*
 * Runs Session through a full round trip against the test server: an anonymous refresh,
 * registration with birth data, logout, a wrong-password login and then a correct one. Session.me
 * keeps the latest answer; after logout it still holds an answer whose user is null, which is what
 * the assertions read.
 */
package com.garvovia.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.app.TestApp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionTest {
    @Test
    fun registerLoginMeAndLogoutAgainstTheStandIn() = runBlocking {
        val session = TestApp.connect().session
        // refresh returns an answer even when no one is signed in; only its user is null.
        assertNull(session.refresh()!!.user)
        val email = "s${System.nanoTime()}@mail.example"
        val birth = buildJsonObject {
            put("name", "Анна"); put("birthDate", "15.03.1990"); put("timeUnknown", true); put("utcOffset", 3.0); put("gender", "f")
        }
        session.register(email, "secret123", birth)
        assertEquals("Анна", session.me.value!!.user!!.name)
        session.logout()
        assertNull(session.me.value!!.user)
        // The server's check comes back with its field.
        try {
            session.login(email, "wrong-one"); fail()
        } catch (e: ApiError) {
            // The error names the input the server rejected, here the password, not just a
            // message.
            assertEquals("password", e.field)
        }
        session.login(email, "secret123")
        assertNotNull(session.me.value!!.user)
    }
}
