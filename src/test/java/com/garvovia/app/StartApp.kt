/*
 * Starts the app as its user does, for a look at it: a fresh install, the stand-in server started
 * on 127.0.0.1 and Api.baseUrl pointed at it, MainActivity launched. Saves a picture of the screen
 * to target/start.png and ends. Not a test of a job: the default test run leaves it out (pom);
 * run it with `mvn -B test -Dtest=StartApp`.
 */
package com.garvovia.app

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvovia.stubs.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer.start()
        try {
            val app = TestApp.app
            app.api.baseUrl = server.url
            ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
                // Whatever the app shows once it has settled (on a fresh install: the language picker).
                Thread.sleep(1500)
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val file = File("target/start.png")
                    file.parentFile?.mkdirs()
                    file.outputStream().use {
                        activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                    println("start: the screen is in ${file.absolutePath}")
                }
            }
        } finally {
            server.stop()
        }
    }
}
