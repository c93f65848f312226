package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.SymbolIcon

// Resend control for a recent sale, with inline feedback for the done and failed states.
@Composable
internal fun RecentSaleResendSection(
    state: RecentSaleResendState,
    successGreen: Color,
    onResend: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This one flag drives the button's dimming, disabled click, spinner and label, so a
        // second resend cannot start while one is still running.
        val isWorking = state == RecentSaleResendState.Working

        // --- Secondary action button: Tickets erneut senden ---
        val interactionSource = remember { MutableInteractionSource() }
        // The press state comes from the same source passed to clickable with indication = null,
        // so this alpha dip is the only press feedback. Give clickable its own source and the dip
        // is lost.
        val isPressed by interactionSource.collectIsPressedAsState()

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(
                    when {
                        // Working is checked first so the button stays at 0.4 while busy, whatever
                        // the press state says.
                        isWorking -> 0.4f
                        isPressed -> 0.75f
                        else -> 1f
                    }
                )
                .clip(RoundedCornerShape(12.dp))
                .background(Color.accentColor.copy(alpha = 0.12f))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = !isWorking,
                    onClick = { onResend() },
                )
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner takes the icon's place in the same row, so the label keeps its spot
            // while sending.
            if (isWorking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = Color.accentColor,
                )
            } else {
                SymbolIcon(
                    "envelope.arrow.triangle.branch",
                    size = 17.dp,
                    tint = Color.accentColor,
                )
            }
            Text(
                text = if (isWorking) "Wird gesendet …" else "Tickets erneut senden",
                style = AppFont.subheadline.weight(FontWeight.SemiBold),
                color = Color.accentColor,
            )
        }

        // --- Inline feedback ---
        when (state) {
            is RecentSaleResendState.Done -> {
                // Only Done and Failed add a feedback row. Any other state, Working included,
                // shows nothing below the button.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    SymbolIcon(
                        name = "checkmark.circle.fill",
                        size = 14.dp,
                        tint = successGreen,
                    )
                    // An empty masked value falls back to the bare text, which avoids a dangling
                    // "an" with no recipient.
                    Text(
                        text = if (state.masked.isEmpty()) "Erneut gesendet"
                               else "Erneut gesendet an ${state.masked}",
                        style = AppFont.footnote,
                        color = successGreen,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            is RecentSaleResendState.Failed -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    SymbolIcon(
                        name = "exclamationmark.triangle.fill",
                        size = 14.dp,
                        tint = Color.systemOrange,
                    )
                    // The message is shown exactly as the state holds it. No fallback text is
                    // added here.
                    Text(
                        text = state.message,
                        style = AppFont.footnote,
                        color = Color.systemOrange,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            else -> {}
        }
    }
}
