/*
 * Waits 350 ms, then springs the middle bar offset to 0f; the call returns only after the spring
 * reaches its target.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

suspend fun middleBarEntry(
    middleBarOffset: Animatable<Float, AnimationVector1D>,
    entrySpring: AnimationSpec<Float>,
) {
    delay(350); middleBarOffset.animateTo(0f, entrySpring)
}
