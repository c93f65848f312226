/*
 * Draws one menu page as a tappable pill showing the page name. The fill comes from the page's hex
 * colour with system fallbacks. Fill and text share one animation spec, picked by the caller's
 * flag. The caller owns the active state, and a tap only forwards to onClick.
 */
package ch.dranera.taporder

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.colorFromHex
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray

// Pill-shaped page tab; fill and text colours follow the active state, animated only when requested.
@Composable
fun MenuOrderPageTabButton(
    page: MenuPageModel,
    isActive: Boolean,
    animateColors: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // snap makes both colours jump straight to their targets, so a switch without animation shows
    // no fade and fill and text change together.
    val colorAnimation = if (animateColors) AppAnimations.appStandardColor else snap<Color>()
    val fillColor by animateColorAsState(
        targetValue = if (isActive) {
            // If colorFromHex returns null, the tab falls back to system blue when active or
            // system gray when inactive. An inactive tab keeps the same hue at 16% alpha.
            colorFromHex(page.color) ?: Color.systemBlue
        } else {
            (colorFromHex(page.color) ?: Color.systemGray).copy(alpha = 0.16f)
        },
        animationSpec = colorAnimation,
        label = "pageTabFill"
    )
    val textColor by animateColorAsState(
        targetValue = if (isActive) Color.White else Color.label,
        animationSpec = colorAnimation,
        label = "pageTabText"
    )

    // With indication set to null there is no ripple, so the colour change is the only tap
    // feedback.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .background(fillColor)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 14.dp)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // Auto-size tries sizes from 15 sp down to 11.25 sp in 0.25 sp steps, which gives 16
        // sizes, and uses the largest that fits on one line. The ellipsis applies only if 11.25 sp
        // still overflows.
        Text(
            text = page.name,
            color = textColor,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            autoSize = TextAutoSize.StepBased(minFontSize = 11.25.sp, maxFontSize = 15.sp, stepSize = 0.25.sp),
            maxLines = 1,
            style = AppFont.subheadline.copy(
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
            ),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
