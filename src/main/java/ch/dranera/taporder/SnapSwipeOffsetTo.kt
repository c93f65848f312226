/*
 * Moves offsetX straight to next with no spring, stopping any animation running on it.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSwipeOffsetTo(
    offsetX: Animatable<Float, AnimationVector1D>,
    next: Float,
) {
    offsetX.snapTo(next)
}
