package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

@Composable
fun AusgabeDisplayRejectedOverlay(
    onClose: () -> Unit,
    title: String = "Kopplung abgelehnt",
    message: String = "Bitte den Code an der Ausgabe erneut scannen.",
) {
    // The backdrop is drawn first and the content second, so the button lies above the
    // tap-catching layer and stays clickable. Swapping the order would swallow its taps.
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        // Blockiert alles darunter
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.92f))
                .pointerInput(Unit) { detectTapGestures { } },
        )
        // Only the content gets safeDrawingPadding, so the dark backdrop still covers the system
        // bar and cutout areas while the text and button stay clear of them.
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SymbolIcon("xmark.octagon.fill", tint = Color.systemRed, size = 60.dp)
                Text(title, style = AppFont.title2.weight(FontWeight.Bold), color = Color.White)
                Text(
                    message, style = AppFont.headline, color = Color.White.copy(alpha = 0.75f),
                    textAlign = TextAlign.Center,
                )
                // This composable keeps no visibility state. It disappears only when the caller
                // stops showing it in response to onClose.
                Button(
                    onClick = { onClose() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.accentColor, contentColor = Color.White,
                    ),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.padding(top = 6.dp),
                ) { Text("Schliessen") }
            }
        }
    }
}
