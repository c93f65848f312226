package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.weight

// Busy overlay that covers the screen while bons are being booked
// and offers an optional cancel action.
@Composable
fun BonBusyOverlay(text: String = "Bons werden verbucht …", onCancel: (() -> Unit)? = null) {
    // With enabled = false this handler never intercepts system back, so back presses do not reach
    // onCancel.
    BackHandler(enabled = false) { onCancel?.invoke() }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
        .pointerInput(Unit) {}, contentAlignment = Alignment.Center) {   // modal block
        Column(Modifier.clip(RoundedCornerShape(18.dp)).background(Color.Black.copy(alpha = 0.7f))
            .padding(28.dp), verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(Modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
            Text(text, color = Color.White, style = AppFont.headline)
            if (onCancel != null) {
                // The interaction source is remembered only while a cancel action exists. With
                // indication = null, clickable draws no ripple.
                val src = remember { MutableInteractionSource() }
                // Modifier order matters: the top padding sits outside the pill, while the padding
                // after clickable is inside it and part of the tap area.
                Text("Abbrechen", color = Color.White, style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    modifier = Modifier.padding(top = 4.dp).pressable().clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.18f))
                        .clickable(interactionSource = src, indication = null, role = Role.Button) {
                            // The haptic fires before onCancel, so feedback still happens if the
                            // caller removes this overlay.
                            Haptics.light(); onCancel()
                        }.padding(horizontal = 18.dp).padding(vertical = 9.dp))
            }
        }
    }
}
