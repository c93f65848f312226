package ch.dranera.taporder

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.weight

/**
 * Covers the whole board with a dimmed scrim and a spinner. With the defaults it shows no exit
 * button and never calls onExit.
 */
@Composable
fun PickupStatusDisconnectedOverlay(
    exitAllowed: Boolean = false,
    onExit: () -> Unit = {},
) {
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Declared before the content box so it is drawn underneath it. The Zurück button stays on
        // top and still gets its taps, while every other tap stops here.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) {
                    detectTapGestures {
                        // Consumes taps so they don't reach the board beneath.
                    }
                },
        )
        // Only this layer takes safe-drawing insets. The scrim still reaches under the system bars
        // and cutouts, while the spinner and text stay clear of them.
        Box(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Color.White,
                    strokeWidth = 3.dp,
                )
                Text(
                    "Verbindung zur Ausgabe unterbrochen …",
                    color = Color.White,
                    style = AppFont.title3.weight(FontWeight.SemiBold),
                )
                // When hidden, the button leaves the layout, so the column shrinks. Both fades
                // take 200 ms.
                AnimatedVisibility(
                    visible = exitAllowed,
                    enter = fadeIn(tween(200, easing = EaseInOut)),
                    exit = fadeOut(tween(200, easing = EaseInOut)),
                ) {
                    Button(
                        onClick = { onExit() },
                        modifier = Modifier.padding(top = 6.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.accentColor,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text("Zurück")
                    }
                }
            }
        }
    }
}
