package ch.dranera.taporder

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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

// Full-screen overlay shown while the display is disconnected: dims the screen,
// shows a reconnect spinner and, if allowed, an exit button.
@Composable
fun AusgabeDisplayDisconnectedOverlay(exitAllowed: kotlin.Boolean = false, onExit: () -> Unit = {}) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The scrim comes first so the content Box, drawn after it, sits on top and still receives
        // taps on the exit button. The 0.92 alpha leaves the screen underneath barely visible.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .pointerInput(Unit) { /* verschluckt alle Touches */ }
        )
        // Only the content is inset by safeDrawingPadding. The scrim stays unpadded, so it also
        // covers the area behind system bars and cutouts.
        Box(modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SymbolIcon(name = "wifi.exclamationmark", size = 60.dp, tint = Color.systemOrange)
                val style = AppFont.title2.weight(FontWeight.Bold)
                androidx.compose.material3.Text(text = "Verbindung zur Ausgabe unterbrochen",
                    color = Color.White, textAlign = TextAlign.Center, style = style)
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This is an indeterminate spinner with no progress value. The overlay itself
                    // has no timeout, so it stays until the caller removes it.
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    androidx.compose.material3.Text(text = "Wird wieder verbunden …",
                        color = Color.White.copy(alpha = 0.75f),
                        style = AppFont.headline)
                }
                // The exit button fades in or out over 200 ms whenever exitAllowed changes. With
                // the default false it is never composed, so onExit cannot be triggered.
                AnimatedVisibility(visible = exitAllowed, enter = fadeIn(animationSpec = tween(200, easing = EaseInOut)), exit = fadeOut(animationSpec = tween(200, easing = EaseInOut))) {
                    Button(onClick = { onExit() }, modifier = Modifier.padding(top = 6.dp), shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.accentColor, contentColor = Color.White), content = { Text("Beenden") })
                }
            }
        }
    }
}
