/*
 * What every test shares: the stand-in server (stubs/) started on 127.0.0.1, the real GarvoviaApp
 * pointed at it through Api.baseUrl, and small waits for work that runs off the main thread.
 */
package com.garvovia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garvovia.app.data.Lang
import com.garvovia.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone

object TestApp {
    /** One stand-in server for the whole test run; each test signs in as its own user. */
    val server: StubServer by lazy { StubServer.start() }

    val app: GarvoviaApp get() = ApplicationProvider.getApplicationContext<Context>() as GarvoviaApp

    /**
     * Points the app at the stand-in and picks a language, as a user does at first launch. The device
     * is in the stand-in's zone for new accounts, so the main screen's zone sync sends nothing.
     */
    fun connect(lang: String = "ru"): GarvoviaApp {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        app.api.baseUrl = server.url
        Lang.set(app, lang)
        return app
    }

    /** Registers a new user on the stand-in and signs the app in as them. */
    fun signIn(email: String = "user${System.nanoTime()}@mail.example", password: String = "secret123"): GarvoviaApp {
        connect()
        server.createUser(email, password)
        runBlocking { app.session.login(email, password) }
        return app
    }

    /** Starts MainActivity as its launcher does; with a path, as a link of the app opening that path. */
    fun launch(path: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
        if (path != null) intent.data = Uri.parse("com.garvovia.app:/open?path=" + Uri.encode(path))
        return ActivityScenario.launch(intent)
    }

    /** Runs the main looper until [done] holds, for at most [ms] milliseconds. */
    fun waitUntil(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
