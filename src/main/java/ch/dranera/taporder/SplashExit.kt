/*
 * Holds the splash for splashMillis(2.8) milliseconds, then passes the caller's scope and all nine
 * Animatables unchanged to startExit. This function moves none of the Animatables itself.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun splashExit(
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
    // Keep the splash visible for its display time, then start the exit animation
    delay(splashMillis(2.8))
    // Because delay is cancellable, cancelling the calling coroutine during the wait means
    // startExit is never reached. Every argument is passed by name, so reordering parameters here
    // or in startExit cannot silently swap two Animatables.
    startExit(
        scope = scope,
        contentScale = contentScale,
        textScale = textScale,
        barTilt = barTilt,
        topBarOffset = topBarOffset,
        middleBarOffset = middleBarOffset,
        bottomBarOffset = bottomBarOffset,
        textOffset = textOffset,
        contentOpacity = contentOpacity,
        backgroundOpacity = backgroundOpacity,
    )
}
