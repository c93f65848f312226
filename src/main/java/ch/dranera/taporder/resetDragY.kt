/*
 * Eases the vertical drag offset back to zero with the standard spec, suspending until it settles.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import ch.dranera.taporder.core.AppAnimations

suspend fun resetDragY(dragY: Animatable<Float, AnimationVector1D>) {
    dragY.animateTo(0f, AppAnimations.appStandard)
}
