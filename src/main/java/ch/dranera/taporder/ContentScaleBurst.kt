/*
 * Grows the content scale Animatable to 1.14f with the burst spring and suspends until it reaches
 * that target.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D

suspend fun contentScaleBurst(
    contentScale: Animatable<Float, AnimationVector1D>,
    burstSpring: AnimationSpec<Float>,
) {
    contentScale.animateTo(1.14f, burstSpring)
}
