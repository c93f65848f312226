/*
 * Shows a blocking cancellation notice that lists cancelled items, an optional reason and a
 * subtitle built from the table label and the canceller's name. A single confirm button calls
 * onConfirm. The system back gesture is swallowed, so this overlay offers no other way out. A
 * warning haptic fires once when the notice first appears.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

@Composable
fun StornoNoticeOverlay(
    tableLabel: String?,
    cancelledByName: String?,
    reason: String?,
    lines: List<StornoNoticeLine>,
    queuedCount: Int = 0,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The empty handler consumes back presses instead of letting them pass to the screen
    // underneath.
    BackHandler(enabled = true) { }
    HoldsBackAlerts()

    // Keyed on Unit, so it runs once when the overlay enters composition; recompositions with new
    // lines do not repeat it.
    LaunchedEffect(Unit) { Haptics.warning() }

    val subtitle = stornoNoticeSubtitle(tableLabel, cancelledByName)

    GateDialog(
        icon = "xmark.octagon.fill",
        iconColor = Color.systemRed,
        title = "Bestellung storniert",
        text = subtitle,
        modifier = modifier,
    ) {
        // With no lines, the tinted box is left out entirely rather than drawn empty.
        if (lines.isNotEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.systemRed.copy(alpha = 0.1f)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // At most eight rows are drawn; with 11 lines the next check adds "… und 3
                // weitere".
                lines.take(8).forEach { line ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                        SymbolIcon("xmark.circle.fill", tint = Color.systemRed, size = 15.dp)
                        // The weight makes the text take the rest of the row's width, so long
                        // names wrap to two lines and then end in an ellipsis beside the fixed
                        // icon.
                        Text("${line.quantity} × ${line.name}", style = AppFont.subheadline.weight(FontWeight.SemiBold), color = Color.label, overflow = TextOverflow.Ellipsis, maxLines = 2, modifier = Modifier.weight(1f))
                    }
                }
                if (lines.size > 8) Text("… und ${lines.size - 8} weitere", style = AppFont.caption, color = Color.secondaryLabel)
            }
        }
        // A null or whitespace-only reason becomes empty, which suppresses the "Grund:" line.
        val cleanReason = reason?.trim().orEmpty()
        if (cleanReason.isNotEmpty()) {
            Text("Grund: $cleanReason", style = AppFont.footnote, color = Color.secondaryLabel, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }

        Box(modifier = Modifier.padding(top = 4.dp)) {
            GateButton(
                title = if (queuedCount > 0) "Verstanden ($queuedCount weitere)" else "Verstanden",
                systemImage = "checkmark",
                style = GateButtonStyle.primary,
                action = onConfirm,
            )
        }
    }
}

/**
 * Both inputs are trimmed first, so blank values count as missing. For example, a label of " T4 "
 * with a null name yields "T4". With neither value present, a fixed explanatory sentence is used
 * instead.
 */
private fun stornoNoticeSubtitle(tableLabel: String?, cancelledByName: String?): String {
    val cleanLabel = tableLabel?.trim().orEmpty()
    val cleanName = cancelledByName?.trim().orEmpty()
    return when {
        cleanLabel.isNotEmpty() && cleanName.isNotEmpty() -> "$cleanLabel · von $cleanName"
        cleanLabel.isNotEmpty() -> cleanLabel
        cleanName.isNotEmpty() -> "von $cleanName"
        else -> "Die Positionen unten werden nicht mehr gebraucht."
    }
}
