/*
 * Springs the text offset to 0f at once, with no lead-in delay, and returns once that animation
 * completes.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D

suspend fun textOffsetEntry(
    textOffset: Animatable<Float, AnimationVector1D>,
    entrySpring: AnimationSpec<Float>,
) {
    textOffset.animateTo(0f, entrySpring)
}
