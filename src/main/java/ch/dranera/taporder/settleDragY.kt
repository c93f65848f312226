/*
 * Returns the vertical drag offset to zero using the standard spec, suspending until it completes
 * or is cancelled.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import ch.dranera.taporder.core.AppAnimations

suspend fun settleDragY(dragY: Animatable<Float, AnimationVector1D>) {
    dragY.animateTo(0f, AppAnimations.appStandard)
}
