/*
 * Drives the bar tilt Animatable to 7f with the given burst spring, suspending until that
 * animation ends.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D

suspend fun barTiltBurst(
    barTilt: Animatable<Float, AnimationVector1D>,
    burstSpring: AnimationSpec<Float>,
) {
    barTilt.animateTo(7f, burstSpring)
}
