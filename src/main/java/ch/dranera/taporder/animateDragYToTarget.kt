/*
 * Animates the vertical drag offset to target with the bouncy spec, suspending until it finishes
 * or is cancelled.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import ch.dranera.taporder.core.AppAnimations

suspend fun animateDragYToTarget(dragY: Animatable<Float, AnimationVector1D>, target: Float) {
    dragY.animateTo(target, AppAnimations.appBouncy)
}
