/*
 * Same motion as resetDragY: the vertical offset eases to zero with the standard spec.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import ch.dranera.taporder.core.AppAnimations

suspend fun returnDragY(dragY: Animatable<Float, AnimationVector1D>) {
    dragY.animateTo(0f, AppAnimations.appStandard)
}
