/*
 * Animates the vertical offset back to zero with the standard spec rather than snapping it
 * instantly.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import ch.dranera.taporder.core.AppAnimations

suspend fun snapBackDragY(dragY: Animatable<Float, AnimationVector1D>) {
    dragY.animateTo(0f, AppAnimations.appStandard)
}
