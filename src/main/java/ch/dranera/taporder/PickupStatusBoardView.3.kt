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

/**
 * Blocking overlay for when the pickup host ends the pairing. onClose runs only from the button,
 * never from a tap on the scrim.
 */
@Composable
fun PickupStatusDisconnectedByHostOverlay(onClose: () -> Unit) {
    // Full-screen scrim with the message centered on top.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The empty pointerInput makes the scrim a touch target, so taps stop here and never reach
        // the screen underneath.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .pointerInput(Unit) { })
        // Insets apply only to this layer, so the scrim still covers the system bars and cutouts
        // while the text and button stay clear of them.
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SymbolIcon("xmark.circle.fill", size = 60.dp, tint = Color.systemOrange)
                Text(
                    "Verbindung getrennt",
                    color = Color.White,
                    style = AppFont.title2.weight(FontWeight.Bold),
                )
                Text(
                    "Die Ausgabe hat die Kopplung beendet. Zum erneuten Verbinden den Code an der Ausgabe neu scannen.",
                    color = Color.White.copy(alpha = 0.75f),
                    style = AppFont.headline,
                    textAlign = TextAlign.Center,
                )
                // This is the only way out of the overlay. Tapping the scrim does nothing.
                Button(
                    onClick = { onClose() },
                    modifier = Modifier.padding(top = 6.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(contentColor = Color.White, containerColor = Color.accentColor),
                ) { Text("Zurück zur Startseite", style = AppFont.headline.weight(FontWeight.SemiBold)) }
            }
        }
    }
}
