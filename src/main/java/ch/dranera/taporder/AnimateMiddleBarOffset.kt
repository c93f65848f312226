/*
 * Waits 50 ms, then springs the middle bar offset to -880, suspending the caller until the
 * animation finishes or is cancelled.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import ch.dranera.taporder.core.AppAnimations

import kotlinx.coroutines.delay

internal suspend fun animateMiddleBarOffset(middleBarOffset: Animatable<Float, AnimationVector1D>) {
    delay(50L)
    middleBarOffset.animateTo(
        targetValue = -880f,
        animationSpec = AppAnimations.spring(0.5828, 0.85)
    )
}
