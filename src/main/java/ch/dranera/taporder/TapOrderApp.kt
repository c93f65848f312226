/*
 * Runs the app's startup sequence, which stacks three layers: a splash screen on top, a welcome
 * view beneath it, and the main content at the bottom. State flags decide which layers are
 * composed. Animatable values move the layers through graphicsLayer by driving scale, opacity and
 * offsets. A one-time effect runs timers that bring in the welcome view and then dismiss the
 * splash. The welcome view's continue callback slides the content in from the right and then
 * removes the startup layers.
 */
package ch.dranera.taporder

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ch.dranera.taporder.core.AppAnimations
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TapOrderApp(loginWebSocketService: LoginWebSocketService) {
    var showSplashLayer by remember { mutableStateOf(true) }
    var showStartupLayers by remember { mutableStateOf(true) }
    var showApp by remember { mutableStateOf(false) }
    var hasStartedStartupTransition by remember { mutableStateOf(false) }
    var welcomeOffsetY = remember { Animatable(0f) }
    // The welcome layer starts at 84% scale and fully transparent, so the spring later grows it to
    // full size and fades it in.
    var welcomeScale = remember { Animatable(0.84f) }
    var welcomeOpacity = remember { Animatable(0f) }
    var welcomeOffsetX = remember { Animatable(0f) }
    var appOffsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The slide distance is the screen width in dp, but never less than 800. For example, a
        // 400dp screen still slides 800dp, which is far enough to push a layer fully off screen.
        val maxWidthValue = maxWidth.value.coerceAtLeast(800f)
        Box(Modifier.fillMaxSize()) {
            if (showApp) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(0f)
                        .graphicsLayer {
                            // Offsets are kept in dp and converted to pixels inside graphicsLayer,
                            // so each animation frame only updates the layer and does not
                            // recompose the content.
                            translationX = appOffsetX.value.dp.toPx()
                        },
                ) {
                    ContentView()
                }
            }

            if (showStartupLayers) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .zIndex(1f)
                        .graphicsLayer {
                            scaleX = welcomeScale.value
                            scaleY = welcomeScale.value
                            alpha = welcomeOpacity.value
                            translationX = welcomeOffsetX.value.dp.toPx()
                            translationY = welcomeOffsetY.value.dp.toPx()
                        },
                ) {
                    SimpleWelcomeView(onContinue = {
                        scope.launch {
                            // The content offset is snapped off screen before showApp becomes
                            // true. This makes the content's first composed frame appear at the
                            // right edge instead of flashing at zero.
                            appOffsetX.snapTo(maxWidthValue)
                            showApp = true
                            // Let the app layer be composed at its start offset before sliding
                            withFrameNanos { }
                            val slideSpec = tween<Float>(500, easing = EaseInOut)
                            // Both animations share one tween and start together, so the welcome
                            // view leaves on the left while the content arrives.
                            launch { welcomeOffsetX.animateTo(-maxWidthValue, slideSpec) }
                            launch { appOffsetX.animateTo(0f, slideSpec) }
                        }
                        scope.launch {
                            // This runs in parallel with the slide. Waiting 550 ms outlasts the
                            // 500 ms slide, so the welcome and splash layers are removed only
                            // after the slide has finished.
                            delay(550)
                            showStartupLayers = false
                        }
                    })
                }

                // zIndex 2 keeps the splash above the welcome view. Its exit slides it down by its
                // own full height while it fades out over 200 ms.
                AnimatedVisibility(
                    visible = showSplashLayer,
                    modifier = Modifier.zIndex(2f),
                    enter = EnterTransition.None,
                    exit = slideOutVertically(tween(durationMillis = 200, easing = EaseOut)) { it } +
                        fadeOut(tween(durationMillis = 200, easing = EaseOut)),
                ) {
                    SplashScreenView()
                }
            }
        }
    }

    LaunchedEffect(Unit) {
        // The remembered flag stops the startup timers from being scheduled a second time.
        if (hasStartedStartupTransition) return@LaunchedEffect
        hasStartedStartupTransition = true

        // The two timers are launched side by side, so both delays count from the same starting
        // moment.
        launch {
            delay(splashMillis(3.02))
            // Scale and opacity share one spring spec, so the welcome view grows and fades in
            // together.
            val welcomeAppearSpec = AppAnimations.spring(0.72, 0.82)
            launch { welcomeScale.animateTo(1f, welcomeAppearSpec) }
            launch { welcomeOpacity.animateTo(1f, welcomeAppearSpec) }
        }

        launch {
            delay(splashMillis(3.88))
            showSplashLayer = false
        }
    }
    // This is a separate effect from the startup animations. It runs once: it marks the session as
    // ended and then starts the login socket service.
    LaunchedEffect(Unit) {
        RecentLoginStore.markSessionEnded()
        loginWebSocketService.start()
    }
}
