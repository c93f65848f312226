/*
 * Suspends until the spring finishes; the swipe handler launches it in its own scope when a drag
 * is cancelled.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

/** Spring a row's offset back to 0 (horizontal). */
internal suspend fun settleOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    springSpec: SpringSpec<Float>,
) {
    offsetX.animateTo(0f, springSpec)
}
