/*
 * Draws a pill-shaped red button as one clickable row: an icon or spinner, optionally followed by
 * a bold title. A single foreground colour is chosen from filled and applied to every child. For
 * accessibility, the row is merged into one node, whose description and click hint come from the
 * parameters.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.systemRed

/**
 * Kapsel-Knopf „Verbindung trennen“ in der Kopfzeile gekoppelter Geräte (Ausgabe-Anzeige,
 * Abholstatus). Ohne [title] zeigt sie nur das Symbol; [filled] füllt sie rot. Während [loading]
 * dreht ein Spinner statt des Symbols und ein Tippen wird ignoriert.
 */
@Composable
fun CardTerminalDisconnectCapsule(
    title: String? = null,
    icon: String,
    loading: Boolean = false,
    filled: Boolean = false,
    accessibilityLabel: String = title.orEmpty(),
    accessibilityHint: String? = null,
    action: () -> Unit,
) {
    // Icon, spinner and title all use this colour, so all three switch together with filled.
    val foreground = if (filled) Color.White else Color.systemRed
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (filled) Color.systemRed else Color.systemRed.copy(alpha = 0.12f))
            .clickable(enabled = !loading, onClickLabel = accessibilityHint, onClick = action)
            .semantics(mergeDescendants = true) { contentDescription = accessibilityLabel }
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) {
            // Spinner and icon share the 15 dp size, so toggling loading does not resize the
            // capsule.
            CircularProgressIndicator(modifier = Modifier.size(15.dp), color = foreground, strokeWidth = 2.dp)
        } else {
            SymbolIcon(icon, size = 15.dp, tint = foreground)
        }
        // Both a null and an empty title give an icon-only capsule.
        if (!title.isNullOrEmpty()) {
            Text(title, color = foreground, style = AppFont.subheadline.copy(fontWeight = FontWeight.SemiBold))
        }
    }
}
