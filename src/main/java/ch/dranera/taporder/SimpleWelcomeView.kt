/*
 * Builds the welcome screen: a full-size brand gradient with a white sheen fading from the
 * top-left, a centered white bar mark, a title and subtitle, and a white start button near the
 * bottom that calls onContinue. Two boolean flags, flipped in turn by a launched effect, drive two
 * animated floats, so the mark scales and fades in first and the text and button fade and slide in
 * after it. Sizes come from the smaller side of the safe drawing area, so the layout scales with
 * the screen. BrandMark strokes three bar paths onto a canvas, laid out on a 512-unit square.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.brandIcon
import ch.dranera.taporder.core.brandIconBlue
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.isPhoneDevice

import kotlinx.coroutines.delay

@Composable
fun SimpleWelcomeView(onContinue: () -> Unit) {
    // Both flags start false, so the first frame shows no mark, text or button; only the
    // LaunchedEffect below sets them true.
    var showContent by remember { mutableStateOf(false) }
    var showMark by remember { mutableStateOf(false) }

    // markScale runs from 0 to 1 with a spring spec from AppAnimations and drives both the scale
    // and the alpha of the mark.
    val markScale by animateFloatAsState(
        targetValue = if (showMark) 1f else 0f,
        animationSpec = AppAnimations.spring(0.7, 0.72),
        label = "welcomeMark",
    )
    // contentProgress runs from 0 to 1 and drives the slide and fade of the title block and the
    // fade of the button.
    val contentProgress by animateFloatAsState(
        targetValue = if (showContent) 1f else 0f,
        animationSpec = AppAnimations.appStandard,
        label = "welcomeContent",
    )

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Brush.brandIcon),
    ) {
        // The sheen overlay goes from 16% white at the top-left corner to fully transparent at the
        // center of the screen.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .drawBehind {
                        drawRect(
                            brush =
                                Brush.linearGradient(
                                    colors = listOf(Color.White.copy(alpha = 0.16f), Color.White.copy(alpha = 0f)),
                                    start = Offset.Zero,
                                    end = Offset(size.width / 2f, size.height / 2f),
                                ),
                        )
                    },
        )

        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        ) {
            // min is the smaller of the width and height in dp, so rotation or a narrow window
            // shrinks everything together.
            val min = minOf(maxWidth.value, maxHeight.value)
            // The width is clamped to 200..420 dp on phones and 200..560 dp otherwise, e.g. a
            // phone with min 360 gives 360 × 0.78 = 280.8 dp, and a tablet with min 800 gives 416
            // dp.
            val contentWidth =
                (
                    if (isPhoneDevice()) {
                        minOf(maxOf(min * 0.78f, 200f), 420f)
                    } else {
                        minOf(maxOf(min * 0.52f, 200f), 560f)
                    }
                ).dp
            // The title size is clamped to 34..72, e.g. min 360 gives 38.88, and the subtitle is
            // then 38.88 × 0.58 ≈ 22.55.
            val titleSize = minOf(maxOf(min * 0.108f, 34f), 72f)
            val subtitleSize = titleSize * 0.58f

            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(40.dp),
            ) {
                // This spacer and the one below have equal weight and split the leftover height,
                // which centers the mark and text group between the top and the button column.
                Spacer(Modifier.weight(1f))

                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(26.dp),
                ) {
                    // The mark box is 0.62 times as tall as it is wide. Its layer scale goes from
                    // 0.72 to 1 while its alpha matches markScale, e.g. markScale 0.5 gives scale
                    // 0.86 at half opacity.
                    BrandMark(
                        modifier =
                            Modifier
                                .size(width = contentWidth, height = contentWidth * 0.62f)
                                .graphicsLayer {
                                    val scale = 0.72f + markScale * 0.28f
                                    scaleX = scale
                                    scaleY = scale
                                    alpha = markScale
                                },
                    )
                    Column(
                        modifier =
                            Modifier.graphicsLayer {
                                // The text starts 20 dp below its place and rises to it: progress
                                // 0 gives 20 dp, 0.5 gives 10 dp, and 1 gives 0.
                                translationY = (20f * (1f - contentProgress)).dp.toPx()
                                alpha = contentProgress
                            },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            text = "Willkommen",
                            style = AppFont.system(titleSize, FontWeight.Bold, rounded = true),
                            color = Color.White,
                        )
                        Text(
                            text = "Tap & Order",
                            style = AppFont.system(subtitleSize, FontWeight.SemiBold),
                            color = Color.White.copy(alpha = 0.9f),
                        )
                    }
                }

                Spacer(Modifier.weight(1f))

                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp).padding(bottom = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The interaction source is remembered so it lasts across recompositions. With
                    // indication null, the clickable draws no ripple of its own.
                    val interactionSource = remember { MutableInteractionSource() }
                    // The modifier order matters here. clip comes before background so the white
                    // fill has rounded corners, and the padding comes last so it sits inside the
                    // clickable area.
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .graphicsLayer { alpha = contentProgress }
                                .pressable()
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color.White)
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    onClick = onContinue,
                                )
                                .padding(vertical = 16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Jetzt starten",
                            style = AppFont.headline.copy(fontWeight = FontWeight.SemiBold),
                            color = Color.brandIconBlue,
                        )
                    }
                }
            }
        }
    }

    // Reveal the mark first, then the text and button.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the screen enters composition. The mark starts 120 ms
        // in and the text and button 180 ms later, 300 ms from the start.
        delay(120)
        showMark = true
        delay(180)
        showContent = true
    }
}

@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Bar shapes are laid out on a 512-unit square scaled to the canvas width.
        val s = size.width / 512f
        val markSize = Size(512f * s, 512f * s)
        // Because 512 × s equals the width, originX works out to 0. originY centers the square
        // vertically and then moves it down 46 units. For a 300 × 186 canvas, s ≈ 0.586 and
        // originY ≈ 93 − 150 + 26.95 = −30.05, since the square is taller than the canvas.
        val originX = size.width / 2f - 256f * s
        val originY = size.height / 2f - 256f * s + 46f * s

        // Each shape is built at the full mark size and then moved to the computed origin.
        fun path(shape: SplashBarShape): Path = shape.path(markSize).apply { translate(Offset(originX, originY)) }

        fun strokePaint(width: Float): Paint =
            Paint().apply {
                isAntiAlias = true
                style = PaintingStyle.Stroke
                // Stroke widths are given in design units and scaled by s, e.g. 46 units on a 300
                // px wide canvas are about 26.95 px.
                strokeWidth = width * s
                strokeCap = StrokeCap.Round
                strokeJoin = StrokeJoin.Round
                color = Color.White
            }

        val canvas = drawContext.canvas
        // The paths are drawn in order on the underlying canvas: top, middle, then bottom, which
        // has a slightly thinner stroke (44 against 46 units).
        canvas.drawPath(path(TopBarShape), strokePaint(46f))
        canvas.drawPath(path(MiddleBarShape), strokePaint(46f))
        canvas.drawPath(path(BottomBarShape), strokePaint(44f))
    }
}
