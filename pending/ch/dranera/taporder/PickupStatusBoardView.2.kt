package ch.dranera.taporder

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGreen

@Composable
fun PickupStatusOperatorStrip(
    hostConnected: Boolean,
    lockedByHost: Boolean = false,
    showDisconnect: Boolean = false,
    onDisconnect: () -> Unit = {},
    onClose: () -> Unit
) {
    // The disconnected dot uses the label color at half its own alpha, so a 0.6 alpha becomes 0.3.
    // The 200 ms tween fades the dot on connection changes instead of snapping.
    val dotColor by animateColorAsState(
        targetValue = if (hostConnected) Color.systemGreen
                      else Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.5f),
        animationSpec = tween(200, easing = EaseInOut),
        label = "hostDot"
    )

    // The 36 dp minimum keeps the strip from collapsing when the capsule is hidden.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            // Closing the strip requires a long press.
            .displayLongPressGesture(duration = 1.2, onLongPress = { onClose() }),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This weighted spacer takes all free width, which pushes the capsule and the dot to the
        // trailing edge.
        Spacer(Modifier.weight(1f))

        if (showDisconnect) {
            Box(
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .alpha(0.8f),
                contentAlignment = Alignment.TopStart
            ) {
                // Loading is always false here, so the capsule never shows a progress state.
                CardTerminalDisconnectCapsule(
                    title = "Verbindung trennen",
                    icon = "link.badge.minus",
                    loading = false,
                    accessibilityLabel = "Verbindung trennen",
                    action = onDisconnect
                )
            }
        }

        // The dot comes last, so it always sits 14 dp from the trailing edge, whether or not the
        // capsule is shown.
        Box(
            modifier = Modifier
                .padding(end = 14.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(dotColor)
        )
    }
}
