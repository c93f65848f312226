/*
 * Waits 500 ms, the longest lead-in among the three bar entries here, then springs the top bar
 * offset to 0f.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

suspend fun topBarEntry(
    topBarOffset: Animatable<Float, AnimationVector1D>,
    entrySpring: AnimationSpec<Float>,
) {
    delay(500); topBarOffset.animateTo(0f, entrySpring)
}
