/*
 * Draws a full-screen confirmation over whatever is below it: a dimmed scrim and, on top, a
 * centred card with a warning icon, a fixed heading, the request's message and two equal-width
 * buttons. The scrim and the card are siblings in one Box, so the card lies above the scrim and
 * gets taps first, and it swallows them so they never reach the scrim. The overlay holds no state;
 * both outcomes go back to the caller through onCancel and onConfirm.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.tertiarySystemFill

/**
 * Rückfrage vor der Ausgabe einer noch unbezahlten Bestellung: zeigt [UnpaidHandoverRequest.message]
 * und die Knöpfe „Abbrechen“ ([onCancel]) und [confirmLabel] ([onConfirm]). Ein Tippen auf den
 * abgedunkelten Hintergrund bricht ab.
 */
@Composable
fun UnpaidHandoverOverlay(
    request: UnpaidHandoverRequest,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    confirmLabel: String,
) {
    // Children of a Box are stacked in declaration order, so the scrim declared first lies under
    // the card declared second.
    Box(Modifier.fillMaxSize()) {
        // The scrim has no inset padding, so it also dims the system bar areas. A tap anywhere on
        // it calls onCancel, which has the same effect as the cancel button.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) { detectTapGestures { onCancel() } },
        )
        // Only this layer applies safeDrawingPadding, which keeps the card clear of system bars
        // and cutouts while the scrim stays edge to edge.
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
            // Modifier order matters here. The first 24 dp padding is the margin outside the card,
            // clip and background then give the card its rounded shape, and the second 24 dp
            // padding spaces the content inside it. widthIn caps the card at 560 dp on wide
            // screens.
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .padding(24.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color.systemBackground)
                    // Taps on the card stay on the card.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SymbolIcon("exclamationmark.triangle.fill", size = 44.dp, tint = Color.systemOrange)
                // The heading is fixed; only the message below comes from the request.
                Text(
                    "Noch nicht bezahlt",
                    color = Color.label,
                    style = AppFont.title2.copy(fontWeight = FontWeight.Bold),
                )
                Text(
                    request.message,
                    color = Color.label,
                    style = AppFont.body,
                    textAlign = TextAlign.Center,
                )
                // The row fills the card's width, and the buttons split it evenly.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each button takes weight 1f, so both get the same width whatever their
                    // labels. Cancel calls the same onCancel as a tap on the scrim.
                    Button(
                        onClick = onCancel,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.tertiarySystemFill, contentColor = Color.label),
                    ) { Text("Abbrechen", style = AppFont.headline) }
                    // The confirm label comes from the caller, so one dialog serves different
                    // confirming actions. The green fill marks the choice that goes ahead.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.systemGreen, contentColor = Color.White),
                    ) { Text(confirmLabel, style = AppFont.headline) }
                }
            }
        }
    }
}
