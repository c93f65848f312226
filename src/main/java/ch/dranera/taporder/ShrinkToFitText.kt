package ch.dranera.taporder

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp

/**
 * One line of text that shrinks, down to [minScaleFactor] of the style's size, instead of wrapping;
 * below that it is cut with an ellipsis.
 */
@Composable
fun ShrinkToFitText(
    text: String,
    style: TextStyle,
    color: Color,
    minScaleFactor: Float,
    modifier: Modifier = Modifier,
) {
    val size = if (style.fontSize.isSpecified) style.fontSize else 17.sp
    BasicText(
        text,
        modifier,
        style = style.copy(color = color),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(minFontSize = size * minScaleFactor, maxFontSize = size, stepSize = 0.25.sp),
    )
}
