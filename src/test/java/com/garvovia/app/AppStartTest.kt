/*
 * Checks that the application starts under Robolectric with its real manifest and resources:
 * onCreate has built its shared objects, and the app name, a drawable, the theme, the widget
 * layout and an i18n asset all resolve.
 */
package com.garvovia.app

import android.view.LayoutInflater
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @Test
    fun applicationStartsWithItsManifestAndResources() {
        val app = TestApp.app
        // onCreate ran through: the shared pieces exist.
        assertNotNull(app.api); assertNotNull(app.session); assertNotNull(app.sleep)
        assertEquals("GarvoVia", app.getString(R.string.app_name))
        // getResourceName confirms that the id points at that entry in this package, not just that
        // some int exists.
        assertEquals("com.garvovia.app:drawable/moon", app.resources.getResourceName(R.drawable.moon))
        assertEquals("com.garvovia.app:style/Theme.Garvovia", app.resources.getResourceName(R.style.Theme_Garvovia))
        // Inflated with no parent so the layout's own root view is returned and its id can be
        // compared.
        val root = LayoutInflater.from(app).inflate(R.layout.widget_affirmation, null)
        assertEquals(R.id.w_root, root.id)
        assertNotNull(root.findViewById<TextView>(R.id.w_text))
        assertNotNull(app.assets.open("i18n/en.json"))
    }
}
