package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel

/** Twint: Überschrift mit Betrag, antippbarer QR-Code und Hinweise. */
@Composable
private fun TwintKarteContent(payload: String, qrSectionWidth: Dp, amount: Double, showTwintQrFull: MutableState<Boolean>, ) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Twint", style = AppFont.headline, color = Color.label)
            // The weighted spacer pushes the amount to the right edge.
            Spacer(Modifier.weight(1f))
            // Monospaced digits keep the amount's width steady when its value changes.
            Text(fmtChf(amount), style = AppFont.headline.monospacedDigit(), color = Color.label)
        }
        // Modifier order matters. The click area comes first, so the white padding is tappable
        // too. The clip comes before the background, so the white corners are rounded. The padding
        // sits inside the background, leaving a white margin around the QR code. The size applies
        // to the code itself, so the card is qrSectionWidth plus 20 dp. There is no ripple; the
        // haptic feedback marks the tap. The only effect of a tap is setting showTwintQrFull.
        TwintQRView(
            qrPath = payload,
            modifier = Modifier
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { Haptics.light(); showTwintQrFull.value = true }
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .padding(10.dp)
                .size(qrSectionWidth),
        )
        Text("QR des Anlasses – der Gast tippt den Betrag in Twint selbst ein. Antippen zeigt ihn gross.", style = AppFont.caption, color = Color.secondaryLabel, textAlign = TextAlign.Center)
        Text("Eine Twint-Zahlung wird erst verbucht, wenn sie in der Zahlmaske bestätigt wird.", style = AppFont.caption2, color = Color.secondaryLabel, textAlign = TextAlign.Center)
    }
}
