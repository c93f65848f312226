/*
 * Builds the checkout footer: a row that sets the bold "Total" label against the CHF-formatted
 * amount, and a full-width orange finish button. The single `wide` flag scales the button's corner
 * radius, padding, spacing, icon sizes and text size together. A tap fires a medium haptic before
 * the caller's action runs.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.weight

@Composable
private fun BonCheckoutTotalSection(total: Double) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Total",
            style = AppFont.title3.bold(),
            color = Color.label
        )
        // The weighted spacer takes all leftover width, so the amount sits at the right edge
        // whatever its length.
        Spacer(modifier = Modifier.weight(1f))
        // Monospaced digits give every figure the same width, so the amount's width stays steady
        // as the total changes.
        Text(
            text = fmtChf(total),
            style = AppFont.title2.bold().monospacedDigit(),
            color = Color.label
        )
    }
}

/**
 * Clipping comes before the background so the fill gets rounded corners. The clickable has no
 * indication, so it draws no ripple. Padding is applied after clickable, so the padded area also
 * accepts taps.
 */
@Composable
fun BonFinishButton(wide: Boolean, action: () -> Unit) {
    // Filled orange call-to-action — the "Mit Bon abschliessen" finisher.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressable()
            .clip(RoundedCornerShape(if (wide) 16.dp else 12.dp))
            .background(Color.systemOrange)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button
            ) { Haptics.medium(); action() }
            .padding(horizontal = if (wide) 26.dp else 16.dp)
            .padding(vertical = if (wide) 26.dp else 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (wide) 18.dp else 12.dp)
    ) {
        SymbolIcon("checkmark.seal.fill", size = if (wide) 34.dp else 22.dp, tint = Color.White)
        // The font steps down by 0.5sp from its maximum to 75% of it: wide goes from 22sp to
        // 16.5sp, narrow from 17sp to 12.75sp. The ellipsis appears only if the label still
        // overflows at that floor.
        Text(
            text = "Mit Bon abschliessen",
            modifier = Modifier.weight(1f),
            style = if (wide) AppFont.title2.weight(FontWeight.SemiBold) else AppFont.headline,
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            autoSize = TextAutoSize.StepBased(
                minFontSize = (if (wide) 22.sp else 17.sp) * 0.75f,
                maxFontSize = if (wide) 22.sp else 17.sp,
                stepSize = 0.5.sp
            )
        )
        // At 0.85 alpha the trailing chevron is a little dimmer than the seal icon and the label.
        SymbolIcon(
            "chevron.right",
            size = if (wide) 20.dp else 17.dp,
            tint = Color.White.copy(alpha = 0.85f)
        )
    }
}
