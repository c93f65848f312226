/*
 * Springs the horizontal drag offset back to zero with the bouncy spec, suspending until it
 * settles.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import ch.dranera.taporder.core.AppAnimations

suspend fun resetDragX(dragX: Animatable<Float, AnimationVector1D>) {
    dragX.animateTo(0f, AppAnimations.appBouncy)
}
