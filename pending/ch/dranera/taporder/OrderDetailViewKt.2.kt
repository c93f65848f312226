package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.monospacedDigit

// Vollbild-Overlay für Twint: Betrag, QR-Code, Hinweis und Schliessen-Knopf.
@Composable
internal fun twintVollbild(
    betrag: Double,
    twintZeigen: MutableState<Boolean>,
    link: String
) {
    // QR-Code auf weissem Hintergrund.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = fmtChf(betrag),
                color = Color.Black,
                style = AppFont.system(34, FontWeight.Bold, false, true).monospacedDigit()
            )
            // weight(1f) gives the QR code the height left after the texts and button. sizeIn caps
            // it at 640 dp, and aspectRatio(1f) keeps it square within that space.
            TwintQRView(
                link,
                modifier = Modifier
                    .weight(1f)
                    .sizeIn(maxWidth = 640.dp, maxHeight = 640.dp)
                    .aspectRatio(1f)
            )
            Text(
                text = "Betrag in Twint selbst eingeben",
                color = Color.Black.copy(alpha = 0.6f),
                style = AppFont.footnote
            )
            // Remembered so the same interaction source survives recomposition. indication = null
            // turns off the press ripple on the round button.
            val interaction = remember { MutableInteractionSource() }
            // clip comes before background so the accent fill is circular. Padding comes after
            // clickable, so the padded area also reacts to taps.
            Box(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Color.accentColor)
                    .clickable(interaction, indication = null) {
                        Haptics.light()
                        // Setting the shared flag to false is the only close action inside this
                        // overlay.
                        twintZeigen.value = false
                    }
                    .padding(horizontal = 30.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Schliessen",
                    color = Color.White,
                    style = AppFont.headline
                )
            }
        }
    }
}
