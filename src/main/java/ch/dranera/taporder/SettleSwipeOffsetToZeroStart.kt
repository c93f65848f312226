/*
 * Suspends until offsetX reaches zero under settleSpring; a later animateTo or snapTo on the same
 * Animatable interrupts it.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

internal suspend fun settleSwipeOffsetToZeroStart(
    offsetX: Animatable<Float, AnimationVector1D>,
    settleSpring: SpringSpec<Float>,
) {
    offsetX.animateTo(0f, settleSpring)
}
