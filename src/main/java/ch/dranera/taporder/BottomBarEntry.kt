/*
 * Waits 200 ms, then slides the bottom bar offset back to 0f with the entry spring, returning once
 * the slide finishes.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

suspend fun bottomBarEntry(
    bottomBarOffset: Animatable<Float, AnimationVector1D>,
    entrySpring: AnimationSpec<Float>,
) {
    delay(200); bottomBarOffset.animateTo(0f, entrySpring)
}
