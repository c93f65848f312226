/*
 * Waits 100 ms, then springs the bottom bar offset to -800 and suspends until that animation ends
 * or is cancelled.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import ch.dranera.taporder.core.AppAnimations

import kotlinx.coroutines.delay

internal suspend fun animateBottomBarOffset(bottomBarOffset: Animatable<Float, AnimationVector1D>) {
    delay(100L)
    bottomBarOffset.animateTo(
        targetValue = -800f,
        animationSpec = AppAnimations.spring(0.5456, 0.84)
    )
}
