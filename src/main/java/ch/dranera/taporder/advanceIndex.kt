/*
 * Moves to a new index while keeping a horizontal drag offset continuous, then springs that offset
 * back to zero.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import ch.dranera.taporder.core.AppAnimations
import kotlin.jvm.internal.Ref

suspend fun advanceIndex(
    dragX: Animatable<Float, AnimationVector1D>,
    jump: Float,
    newIndex: Ref.IntRef,
    indexDelegate: MutableState<Int>
) {
    dragX.snapTo(dragX.value + jump)
    // Committed after the instant snap and before the return animation starts.
    indexDelegate.value = newIndex.element
    dragX.animateTo(0f, AppAnimations.appBouncy)
}
