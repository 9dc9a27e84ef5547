package com.garvovia.app.ui.tools

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvovia.app.data.HtmlSection
import com.garvovia.app.ui.components.AppIcons
import com.garvovia.app.ui.components.HtmlContent
import com.garvovia.app.ui.components.Panel
import com.garvovia.app.ui.theme.Palette
import com.garvovia.app.ui.theme.Type

// Expandable section panel: a header row with the section title and tier badge, and an
// HTML body shown while the section is open. The "matrix_view" section starts collapsed.
@Composable
private fun SectionPanel(section: HtmlSection, onLink: (String) -> Unit) {
    // Keyed on the section id, so a slot reused for another section starts from that section's
    // default rather than the previous open state.
    var open by remember(section.id) { mutableStateOf(section.id != "matrix_view") }
    Panel {
        Row(Modifier.fillMaxWidth().clickable { open = !open }, verticalAlignment = Alignment.CenterVertically) {
            Text(section.title, style = Type.h2, modifier = Modifier.weight(1f))
            // A tier with no entry in TIER_NAMES gets no badge, and the title's weight then takes
            // that space.
            TIER_NAMES[section.tier]?.let {
                Text(
                    it,
                    modifier = Modifier
                        .border(1.dp, if (section.tier == "free") Palette.ok.copy(alpha = 0.4f) else Palette.lineStrong, CircleShape)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                    style = Type.small.copy(color = if (section.tier == "free") Palette.ok else Palette.accent, fontSize = 12.sp),
                )
            }
            Spacer(Modifier.width(8.dp))
            // The chevron points up when open and down when closed; with no content description it
            // is decorative.
            Icon(
                AppIcons.chevron,
                null,
                modifier = Modifier.size(20.dp).rotate(if (open) -90f else 90f),
                tint = Palette.mist,
            )
        }
        // While closed the HTML body is left out of composition entirely, not just hidden, so it
        // is rebuilt on each reopen.
        if (open) {
            Spacer(Modifier.height(10.dp))
            HtmlContent(section.html, onLink = onLink)
        }
    }
}
