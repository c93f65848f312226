/*
 * Suspends while offsetX springs back to zero with settleSpring, and returns early if another
 * animation on offsetX takes over.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

internal suspend fun settleSwipeOffsetToZeroAfterDrag(
    offsetX: Animatable<Float, AnimationVector1D>,
    settleSpring: SpringSpec<Float>,
) {
    offsetX.animateTo(0f, settleSpring)
}
