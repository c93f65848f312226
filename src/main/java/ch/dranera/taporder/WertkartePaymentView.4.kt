package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.weight

// Titled photo tile for one slot: shows the captured image, a waiting state while
// that slot is pending, or a placeholder; tapping it requests a capture for the slot.
@Composable
fun WertkarteTile(
    title: String,
    slot: String,
    img: ImageBitmap?,
    pendingSlot: String?,
    onCaptureSlot: (String) -> Unit,
    maxWidth: Dp = Dp.Infinity,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Color.secondaryLabel, style = weight(AppFont.caption, FontWeight.SemiBold))
        // widthIn comes before fillMaxWidth, so the tile fills the row but never exceeds maxWidth;
        // the Dp.Infinity default means no cap. The 3:4 ratio sets height from width, e.g. 300dp
        // wide gives 400dp tall. The whole tile stays tappable in every state, including while its
        // own slot is pending, and shows no press indication.
        Box(
            modifier = Modifier
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .aspectRatio(3f / 4f)
                .clip(shape)
                .background(Color.secondarySystemBackground)
                .border(1.dp, Color.label.copy(alpha = 0.12f), shape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onCaptureSlot(slot) },
            contentAlignment = Alignment.Center,
        ) {
            // An existing image wins over the waiting state. If that slot is pending again, the
            // old photo stays visible under a dimmed overlay with a spinner instead of being
            // replaced by the placeholder.
            when {
                img != null -> {
                    // Crop fills the 3:4 frame, cutting the edges off photos with another ratio.
                    Image(img, null, modifier = Modifier.fillMaxSize().clip(shape), contentScale = ContentScale.Crop)
                    if (pendingSlot == slot) {
                        // Clipped with the same shape so the dimming follows the rounded corners.
                        Box(Modifier.fillMaxSize().clip(shape).background(Color.Black.copy(alpha = 0.35f)))
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.White)
                    }
                }
                // slot is non-null, so a null pendingSlot never matches here.
                pendingSlot == slot -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Color.systemGray)
                        Text("Warte auf Foto …", color = Color.secondaryLabel, style = AppFont.footnote)
                    }
                }
                else -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        SymbolIcon("camera.fill", tint = Color.secondaryLabel, size = 34.dp)
                        Text("Antippen für Foto", color = Color.secondaryLabel, style = AppFont.footnote)
                    }
                }
            }
        }
    }
}
