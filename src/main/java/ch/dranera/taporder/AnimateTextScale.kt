/*
 * Waits 40 ms, the same delay animateTextOffset uses, then animates the text scale to 1.08 with
 * the spring the caller supplies.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.delay

internal suspend fun animateTextScale(
    textScale: Animatable<Float, AnimationVector1D>,
    textSpring: AnimationSpec<Float>
) {
    delay(40L)
    textScale.animateTo(
        targetValue = 1.08f,
        animationSpec = textSpring
    )
}
