package ch.dranera.taporder

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.Haptics
import kotlin.text.dropLast

@Composable
fun SFChevronRightIcon(
    size: Dp,
    tint: Color,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
) {
    val strokeRatio = if (weight >= FontWeight.SemiBold) 0.12f else 0.10f
    // The canvas is the chevron span plus one stroke width, so the round caps fit exactly. For a
    // 20 dp Normal icon: 20 × (0.44 + 0.10) = 10.8 dp wide.
    val chevronWidth = size * (0.44f + strokeRatio)
    Canvas(
        modifier = modifier.size(width = chevronWidth, height = size)
    ) {
        val width = this.size.width
        val height = this.size.height
        val midX = width / 2f
        val midY = height / 2f
        val half = height * 0.44f / 2f
        val xRight = midX + half
        val xLeft = midX - half
        val halfHeight = height * 0.74f / 2f
        val path = Path().apply {
            moveTo(xLeft, midY - halfHeight)
            lineTo(xRight, midY)
            lineTo(xLeft, midY + halfHeight)
        }
        drawPath(
            path = path,
            color = tint,
            style = Stroke(
                width = height * strokeRatio,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )
    }
}

/** SF Symbols `line.3.horizontal` — three equal horizontal bars. */
@Composable
fun SFLineThreeHorizontalIcon(
    size: Dp,
    tint: Color,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        val s = this.size.minDimension
        val strokeWidth = s * if (weight >= FontWeight.SemiBold) 0.10f else 0.085f
        val lineWidth = s * 0.87f
        val totalHeight = s * 0.58f
        // Bar ends are inset by half a stroke so the round caps stay within lineWidth.
        val left = (s - lineWidth) / 2f + strokeWidth / 2f
        val right = (s + lineWidth) / 2f - strokeWidth / 2f
        val top = (s - totalHeight) / 2f + strokeWidth / 2f
        // With s = 100 at Normal weight the stroke is 8.5, top = 25.25 and gap = 24.75. The bars
        // sit at 25.25, 50 and 74.75, and their outer edges span exactly totalHeight.
        val gap = (totalHeight - strokeWidth) / 2f
        repeat(3) { i ->
            val y = top + i * gap
            drawLine(
                color = tint,
                start = Offset(left, y),
                end = Offset(right, y),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round
            )
        }
    }
}

/** SF Symbols `chevron.right.circle.fill` — filled circle with the chevron cut out of it. */
@Composable
fun SFChevronRightCircleFillIcon(
    size: Dp,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // Offscreen compositing makes BlendMode.Clear erase only this layer's circle rather than the
    // content behind the icon.
    Canvas(
        modifier = modifier
            .size(size)
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    ) {
        // r is a diameter. The circle is drawn with radius r / 2.
        val r = this.size.minDimension * 0.85f
        val center = Offset(this.size.width / 2f, this.size.height / 2f)

        // Filled circle.
        drawCircle(color = tint, radius = r / 2f, center = center)

        // Cut chevron out of it (slightly right of centre).
        val cx = center.x + r * 0.03f
        val chevHalf = r * 0.22f / 2f
        val chevPath = Path().apply {
            moveTo(cx - chevHalf, center.y - r * 0.42f / 2f)
            lineTo(cx + chevHalf, center.y)
            lineTo(cx - chevHalf, center.y + r * 0.42f / 2f)
        }
        drawPath(
            path = chevPath,
            color = Color.Black,
            style = Stroke(
                width = r * 0.10f,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            ),
            blendMode = BlendMode.Clear
        )
    }
}

/**
 * Tap-and-long-press modifier for menu tiles and menu cards.
 *
 *  - Long-press: holding for [minimumDurationMillis] fires [onLongPress] once.
 *  - Tap: releasing before the threshold fires [onTap]; further taps within 0.5 s of the
 *    previous one keep firing [onTap].
 *
 * [onPressing] reports whether the tile is currently pressed.
 *
 * Distance tolerance: a finger drifting more than [maximumDistance] from the initial press
 * point cancels the press.
 */
fun Modifier.tileTapAndHold(
    key: Any?,
    onPressing: (Boolean) -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    minimumDurationMillis: Long = 1300L,
    maximumDistance: Dp = 40.dp
): Modifier = composed {
    // Reading the callbacks through updated state lets the running gesture coroutine call the
    // latest lambdas without restarting pointerInput on every recomposition.
    val currentOnPressing = rememberUpdatedState(onPressing)
    val currentOnTap = rememberUpdatedState(onTap)
    val currentOnLongPress = rememberUpdatedState(onLongPress)
    // Read when each gesture starts, so a changed duration takes effect from the next press.
    val currentMinimumDurationMillis = rememberUpdatedState(minimumDurationMillis)
    val distanceThresholdInt = with(LocalDensity.current) { maximumDistance.roundToPx() }

    // Contacts shorter than this are treated as touch noise rather than taps.
    val minimumTapDurationMillis = 40L

    Modifier
        .pointerInput(key, distanceThresholdInt) {
            // Distances are compared squared against slop squared, which avoids a square root per
            // event.
            val slop = distanceThresholdInt.toFloat()
            awaitEachGesture {
                // Presses already consumed by child elements still start a gesture on the tile.
                val down = awaitFirstDown(requireUnconsumed = false)
                currentOnPressing.value(true)
                val initialPosition = down.position

                var drifted = false
                // Null when the long-press threshold elapses or the finger drifts away.
                val up = withTimeoutOrNull(currentMinimumDurationMillis.value) {
                    var released: PointerInputChange? = null
                    while (released == null && !drifted) {
                        // The drift check runs before the release check, so an event that both
                        // moves past the slop and lifts the finger counts as drift, not as a tap.
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change != null &&
                            (change.position - initialPosition).getDistanceSquared() > slop * slop
                        ) {
                            drifted = true
                        }
                        released = event.changes.firstOrNull { it.id == down.id && !it.pressed }
                    }
                    // Consuming the release keeps parent handlers from also treating it as a
                    // click.
                    released?.consume()
                    released
                }

                // Drift must be tested before the null case: a drifted press also leaves up null,
                // and would otherwise fire onLongPress.
                val fired = when {
                    drifted -> {
                        currentOnPressing.value(false)
                        false
                    }
                    up == null -> {
                        currentOnLongPress.value()
                        currentOnPressing.value(false)
                        false
                    }
                    else -> {
                        currentOnPressing.value(false)
                        val didFire = up.uptimeMillis - down.uptimeMillis >= minimumTapDurationMillis
                        if (didFire) currentOnTap.value()
                        didFire
                    }
                }

                // Only a tap that fired opens the repeat window. A long press or drift ends the
                // gesture here.
                while (fired) {
                    // The 500 ms restarts after every release, so a steady series of quick taps
                    // can continue without limit.
                    val nextDown = withTimeoutOrNull(500L) {
                        awaitFirstDown(requireUnconsumed = false)
                    } ?: break

                    // Walking off the tile ends the rapid-repeat window.
                    if ((nextDown.position - initialPosition).getDistanceSquared() > slop * slop) break

                    currentOnPressing.value(true)
                    var nextUp: PointerInputChange? = null
                    // Inside the repeat window there is no timeout or drift check. Holding here
                    // never fires onLongPress, and moving after the press does not cancel the tap.
                    while (nextUp == null) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        nextUp = event.changes.firstOrNull { it.id == nextDown.id && !it.pressed }
                    }
                    nextUp.consume()
                    currentOnPressing.value(false)
                    // A contact shorter than 40 ms fires nothing but still keeps the repeat window
                    // open.
                    if (nextUp.uptimeMillis - nextDown.uptimeMillis >= minimumTapDurationMillis) {
                        currentOnTap.value()
                    }
                }
            }
        }
}
