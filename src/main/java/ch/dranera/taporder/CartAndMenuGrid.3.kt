package ch.dranera.taporder

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.systemRed

// Press-sensitive amount display that scales up and turns red while pressed;
// taps and completed long presses are handled through its controller.
@Composable
fun CartPriceControl(amount: Double, minHeight: Dp = 0.dp, onTap: () -> Unit, onLongComplete: () -> Unit, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // One controller survives recompositions; pointerInput is keyed on it, so the gesture handler
    // restarts only if the controller changes.
    val controller = remember { CartPriceControlController(scope) }
    // Callbacks are reassigned on every recomposition, so the remembered controller always invokes
    // the latest lambdas instead of ones captured on first composition.
    controller.onTap = onTap
    controller.onLongComplete = onLongComplete
    val phase = controller.phase
    // Scale and color share the same 150 ms curve so the two animations stay in step.
    val scale by animateFloatAsState(if (phase == CartPriceControlPhase.pressing) 1.12f else 1f, tween(150, easing = EaseInOut), label = "cartPriceScale")
    val color by animateColorAsState(if (phase == CartPriceControlPhase.pressing) Color.systemRed else Color.label, tween(150, easing = EaseInOut), label = "cartPriceColor")
    // The graphicsLayer scale changes drawing only, so onSizeChanged reports the unscaled layout
    // size even while the amount is enlarged.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .onSizeChanged { controller.size = it }
            .pointerInput(controller) {
                // The slop is converted per density, e.g. 10 dp is 30 px at density 3.
                val touchSlop = 10.dp.toPx()
                awaitEachGesture { trackCartPricePress(controller, touchSlop) }
            }
            .widthIn(min = if (minHeight > 0.dp) 84.dp else 76.dp)
            .heightIn(min = minHeight)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        Text(fmt2(amount), style = monospacedDigit(AppFont.system(16, FontWeight.SemiBold)), color = color, textAlign = TextAlign.End)
    }
}
