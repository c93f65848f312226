/*
 * Draws an animated splash of a title and three stroked bars over a brand gradient. Every moving
 * part reads an Animatable inside a graphicsLayer, so the animation changes layer properties
 * without re-laying out the content. A single launched effect springs the parts in from above,
 * then after 1.8 seconds hands all the Animatables to startExit. That function squeezes the
 * content, then scales it up, spreads and tilts the bars, shoots the title downward and fades
 * content and background to transparent.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.brandIcon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Groups the splash timing figures as compile-time constants reachable through the object name.
 */
object SplashScreenView {
    const val holdDuration = 1.0
    const val entrySettleDuration = 1.8
    const val welcomeEntryDelay = 3.02
    const val exitDuration = 0.62
    const val exitStagger = 0.30
    const val exitAnticipation = 0.16
    const val totalAnimationDuration = 3.88
}

@Composable
fun SplashScreenView() {
    // Offsets are in dp and start at -1000, so the title and bars begin far above their resting
    // places and spring down to 0.
    val textOffset = remember { Animatable(-1000f) }
    val topBarOffset = remember { Animatable(-1000f) }
    val middleBarOffset = remember { Animatable(-1000f) }
    val bottomBarOffset = remember { Animatable(-1000f) }
    val contentScale = remember { Animatable(1f) }
    val contentOpacity = remember { Animatable(1f) }
    val textScale = remember { Animatable(1f) }
    // Tilt is in degrees. Each bar applies its own factor of it.
    val barTilt = remember { Animatable(0f) }
    val backgroundOpacity = remember { Animatable(1f) }

    val iconColor = Color(0.9098039f, 0.9098039f, 0.9098039f)

    Box(modifier = Modifier.fillMaxSize()) {
        // The background has its own alpha, so it can fade apart from the scaled content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = backgroundOpacity.value }
                .background(Brush.brandIcon)
        )

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            contentAlignment = Alignment.Center
        ) {
            // The content is laid out at a fixed 512dp and scaled to fill 80% of the shorter side.
            // For example, a 400dp side gives 400/512*0.8 = 0.625, which draws at 320dp.
            val side = minOf(maxWidth, maxHeight).value
            val scale = side / 512f * 0.8f

            // requiredSize keeps 512dp even on smaller screens. Only the layer scale shrinks it
            // visually.
            Box(
                modifier = Modifier
                    .requiredSize(512.dp)
                    .graphicsLayer {
                        // contentScale multiplies the fit scale, so the 1.75 impact grows the
                        // content past its fitted size.
                        scaleX = scale * contentScale.value
                        scaleY = scale * contentScale.value
                        alpha = contentOpacity.value
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Tap&Order",
                    modifier = Modifier.graphicsLayer {
                        this.scaleX = textScale.value
                        this.scaleY = textScale.value
                        // The title rests 149dp below the centre. It starts at 149-1000 = -851dp,
                        // and the exit's 330 pushes it to 479dp.
                        translationY = (149f + textOffset.value).dp.toPx()
                    },
                    color = iconColor,
                    style = AppFont.system(66, FontWeight.SemiBold),
                )

                // Lambdas defer the state reads to the layer phase. With a tilt of -9, the bars
                // turn by -9°, +5.4° and -3.15°.
                SplashBarLayer(TopBarShape, 46f, iconColor, rotationDegrees = { barTilt.value }, offsetY = { topBarOffset.value })
                SplashBarLayer(MiddleBarShape, 46f, iconColor, rotationDegrees = { -barTilt.value * 0.6f }, offsetY = { middleBarOffset.value })
                SplashBarLayer(BottomBarShape, 44f, iconColor, rotationDegrees = { barTilt.value * 0.35f }, offsetY = { bottomBarOffset.value })
            }
        }
    }

    // Keyed on Unit, so it runs once while the splash stays composed. The four entrance springs
    // run concurrently.
    LaunchedEffect(Unit) {
        val entranceSpring = AppAnimations.spring(response = 0.8, dampingFraction = 0.6)

        launch { textOffset.animateTo(0f, entranceSpring) }
        launch { bottomBarOffset.animateTo(0f, entranceSpring) }
        launch { middleBarOffset.animateTo(0f, entranceSpring) }
        launch { topBarOffset.animateTo(0f, entranceSpring) }

        launch {
            // The exit starts after 1.8 seconds, whether or not the entrance springs have settled.
            delay(splashMillis(1.8))
            // Passing this coroutine's scope makes the exit animations its children, so they are
            // cancelled with the effect.
            startExit(
                this,
                contentScale,
                textScale,
                barTilt,
                topBarOffset,
                middleBarOffset,
                bottomBarOffset,
                textOffset,
                contentOpacity,
                backgroundOpacity,
            )
        }
    }
}

/**
 * Each bar layer fills the whole box, so rotation pivots on the box centre and offsetY is read as
 * dp.
 */
@Composable
fun SplashBarLayer(
    shape: SplashBarShape,
    lineWidth: Float,
    color: Color,
    rotationDegrees: () -> Float,
    offsetY: () -> Float,
) {
    // The path is rebuilt from the current canvas size on each draw. The stroke width converts
    // from dp.
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                rotationZ = rotationDegrees()
                translationY = offsetY().dp.toPx()
            },
        onDraw = {
            drawPath(
                path = shape.path(size),
                color = color,
                style = Stroke(
                    width = lineWidth.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        },
    )
}

internal fun startExit(
    scope: CoroutineScope,
    contentScale: Animatable<Float, AnimationVector1D>,
    textScale: Animatable<Float, AnimationVector1D>,
    barTilt: Animatable<Float, AnimationVector1D>,
    topBarOffset: Animatable<Float, AnimationVector1D>,
    middleBarOffset: Animatable<Float, AnimationVector1D>,
    bottomBarOffset: Animatable<Float, AnimationVector1D>,
    textOffset: Animatable<Float, AnimationVector1D>,
    contentOpacity: Animatable<Float, AnimationVector1D>,
    backgroundOpacity: Animatable<Float, AnimationVector1D>,
) {
    // Short squeeze before the impact
    val anticipation = tween<Float>(durationMillis = splashMillis(0.16).toInt(), easing = EaseOut)
    // Squeezes to 0.93 and 0.94 over 160ms before the impact.
    scope.launch { contentScale.animateTo(0.93f, anticipation) }
    scope.launch { textScale.animateTo(0.94f, anticipation) }

    scope.launch {
        // Waits out the same 160ms, so the impact starts as the squeeze ends. Calling animateTo
        // again on contentScale cancels any animation still running on it.
        delay(splashMillis(0.16))

        val impactSpring = AppAnimations.spring(response = 0.3844, dampingFraction = 0.82)
        launch { contentScale.animateTo(1.75f, impactSpring) }
        launch { barTilt.animateTo(-9f, impactSpring) }
        // Without a spec, animateTo uses the Animatable's default spring. The top bar lifts while
        // the middle and bottom bars drop.
        launch { topBarOffset.animateTo(-48f) }
        launch { middleBarOffset.animateTo(64f) }
        launch { bottomBarOffset.animateTo(48f) }

        val textShotSpring = AppAnimations.spring(response = 0.651, dampingFraction = 0.88)
        launch { textOffset.animateTo(330f, textShotSpring) }
        launch { textScale.animateTo(2.5f, textShotSpring) }

        // Both fades take 240ms, so the screen turns transparent well before the springs settle.
        launch { contentOpacity.animateTo(0f, tween(durationMillis = splashMillis(0.24).toInt(), easing = EaseOut)) }
        launch { backgroundOpacity.animateTo(0f, tween(durationMillis = splashMillis(0.24).toInt(), easing = EaseOut)) }
    }
}

/**
 * Converts seconds to whole milliseconds by truncation, so 0.16 gives 160 and 0.0005 gives 0.
 */
fun splashMillis(seconds: Double): Long = (seconds * 1000.0).toLong()
