/*
 * Springs offsetX back to zero with settleSpring, doing the same as the other settle-to-zero
 * helpers; only the call sites tell them apart.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

internal suspend fun settleSwipeOffsetToZeroEnd(
    offsetX: Animatable<Float, AnimationVector1D>,
    settleSpring: SpringSpec<Float>,
) {
    offsetX.animateTo(0f, settleSpring)
}
