/*
 * Builds the time-zone section of the profile from state shared with the caller: open shows or
 * hides the searchable list, query filters it, and error is shown at the bottom. Both the
 * device-reset pill and a tap on a listed zone pass a zone id, a manual flag, open and error to
 * launchSaveZone in the given scope. Saving and any error reporting therefore happen outside this
 * class. Only the zones passed in are offered.
 */
package com.garvovia.app.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvovia.app.GarvoviaApp
import com.garvovia.app.data.User
import com.garvovia.app.ui.components.ErrorText
import com.garvovia.app.ui.components.Field
import com.garvovia.app.ui.components.GhostPill
import com.garvovia.app.ui.components.Text
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope

/**
 * Наполнение панели выбора часового пояса: текущий пояс, кнопки выбора,
 * поиск по списку поясов и вывод ошибки.
 */
class ZonePanelContent(
    private val user: User,
    private val zones: List<String>,
    private val scope: CoroutineScope,
    private val app: GarvoviaApp,
    private val open: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val query: MutableState<String>
) {

    @Composable
    fun ColumnScope.Content() {
        // When the user has no stored zone, Europe/Moscow is shown instead.
        Text("Часовой пояс: ${user.tz ?: "Europe/Moscow"}", style = Type.h3)
        Spacer(Modifier.height(6.dp))
        Text(
            if (user.tzManual)
                "Выбран вручную. По нему считается твой день: дневник и время уведомлений."
            else
                "Берётся с устройства. По нему считается твой день: дневник и время уведомлений.",
            style = Type.small
        )

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The same flag both opens and closes the list. The query survives closing because it
            // lives in the caller's state.
            GhostPill("Выбрать вручную", onClick = { open.value = !open.value })
            if (user.tzManual) {
                // Shown only while the zone is manual. It sends the device's default zone id with
                // false, which drops the manual mark.
                GhostPill("Брать с устройства", onClick = {
                    val device = TimeZone.getDefault().id
                    // вернуть признак авто
                    scope.launchSaveZone(app, device, false, open, error)
                })
            }
        }

        // Выпадающий список.
        if (open.value) {
            Spacer(Modifier.height(10.dp))
            Field(
                label = "Часовой пояс",
                value = query.value,
                onChange = { query.value = it },
                placeholder = "Например: Europe/Moscow или Asia"
            )
            // With a blank query, the first 30 zones are shown in list order. Otherwise
            // underscores become spaces and the trimmed query is searched case-insensitively, so "
            // new york" matches America/New_York.
            val shown = zones
                .filter {
                    query.value.isBlank() ||
                        it.replace('_', ' ').contains(query.value.trim(), ignoreCase = true)
                }
                .take(30)
            // The user's current zone is drawn in the accent colour. Tapping a row saves that zone
            // with true, which marks it as chosen manually.
            shown.forEach { zone ->
                Text(
                    zone.replace('_', ' '),
                    style = Type.body.copy(
                        color = if (zone == user.tz) Palette.accent else Palette.ink2
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { scope.launchSaveZone(app, zone, true, open, error) }
                        .padding(vertical = 8.dp)
                )
            }
        }
        // error is a nullable String, so this line also runs when there is no error to show.
        ErrorText(error.value)
    }
}
