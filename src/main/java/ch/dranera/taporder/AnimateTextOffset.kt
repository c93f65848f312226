/*
 * Waits 40 ms, then drives the text offset to 940 with the spring the caller passes in, so the
 * caller sets its feel.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.delay

internal suspend fun animateTextOffset(
    textOffset: Animatable<Float, AnimationVector1D>,
    textSpring: AnimationSpec<Float>
) {
    delay(40L)
    textOffset.animateTo(
        targetValue = 940f,
        animationSpec = textSpring
    )
}
