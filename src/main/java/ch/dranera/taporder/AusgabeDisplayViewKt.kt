package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.weight

// Overlay that tells the user the connection was ended by the host, and
// offers a button to close it.
@Composable
fun AusgabeDisplayDisconnectedByHostOverlay(onClose: () -> Unit) {
    // Children of a Box are drawn in order, so the backdrop must stay first; placed later, it
    // would cover the message and button.
    Box(modifier = Modifier.fillMaxSize()) {
        // Dimmed backdrop that absorbs touches
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f)).pointerInput(Unit) { })
        // Insets are applied only to the content box, so the dark backdrop still reaches under the
        // system bars while the message and button stay clear of them.
        Box(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                SymbolIcon("xmark.circle.fill", tint = Color.systemOrange, size = 60.dp)
                Text("Verbindung getrennt", color = Color.White, style = AppFont.title2.weight(FontWeight.Bold))
                Text(
                    "Die Ausgabe hat die Kopplung beendet. Zum erneuten Verbinden den Code an der Ausgabe neu scannen.",
                    color = Color.White.copy(alpha = 0.75f),
                    style = AppFont.headline,
                    textAlign = TextAlign.Center
                )
                // This button is the only way to close the overlay here, since the backdrop has no
                // tap handler of its own.
                Button(
                    onClick = { onClose() },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.accentColor, contentColor = Color.White),
                    modifier = Modifier.padding(top = 6.dp)
                ) { Text("Schliessen") }
            }
        }
    }
}
