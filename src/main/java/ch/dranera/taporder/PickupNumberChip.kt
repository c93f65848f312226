/*
 * Draws one pickup number as a centred single-line tile whose colours follow emphasis: solid tint
 * behind white digits, or tint at 12% alpha behind tinted digits.
 */
package ch.dranera.taporder

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.monospacedDigit

/**
 * The number tile itself: full width on a rounded background, with corners, padding and the
 * auto-sized digits all scaled off the responsive [fontSize].
 */
@Composable
fun AnimatedVisibilityScope.PickupNumberChip(
    entry: PickupNumberEntry,
    emphasis: Boolean,
    tint: Color,
    fontSize: State<Float>,
) {
    // Reading the state during composition makes this tile recompose when the font size changes.
    val size = fontSize.value
    // At a size of 40, corners are 11.2 dp and vertical padding is 7.2 dp, and the digits shrink
    // in 1 sp steps from 40 sp down to 20 sp until they fit on one line.
    Text(
        text = entry.n.toString(),
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (emphasis) tint else tint.copy(alpha = 0.12f),
                RoundedCornerShape((size * 0.28f).dp),
            )
            .padding(vertical = (size * 0.18f).dp),
        color = if (emphasis) Color.White else tint,
        autoSize = TextAutoSize.StepBased(
            minFontSize = (size * 0.5f).sp,
            maxFontSize = size.sp,
            stepSize = 1.sp,
        ),
        textAlign = TextAlign.Center,
        maxLines = 1,
        style = monospacedDigit(AppFont.system(size, FontWeight.ExtraBold, rounded = true)),
    )
}
