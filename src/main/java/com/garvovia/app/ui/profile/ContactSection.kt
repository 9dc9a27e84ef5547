/*
 * Shows a feedback heading and the support address as accent-coloured tappable text. A tap builds
 * a mailto intent and starts it through the context passed in at construction. No state is kept
 * between taps.
 */
package com.garvovia.app.ui.profile

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

class ContactSection(
    private val context: Context
) {

    @Composable
    fun ColumnScope.Content() {
        Text("Обратная связь", style = Type.body)
        Text(
            text = "support@mail.example",
            style = Type.body.copy(color = Palette.accent),
            modifier = Modifier.clickable {
                // ACTION_SENDTO with a mailto URI is answered only by apps that handle mailto, and
                // the address becomes the recipient.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:support@mail.example")
                }
                // Without a mail app nothing opens; the address stays on screen.
                try { context.startActivity(intent) } catch (_: ActivityNotFoundException) { }
            }
        )
    }
}
