/*
 * Suspends while offsetX springs to target using settleSpring; starting another animation on
 * offsetX cancels this one.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

internal suspend fun animateSwipeOffsetTo(
    offsetX: Animatable<Float, AnimationVector1D>,
    target: Float,
    settleSpring: SpringSpec<Float>,
) {
    offsetX.animateTo(target, settleSpring)
}
