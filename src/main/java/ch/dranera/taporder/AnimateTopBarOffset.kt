/*
 * Springs the top bar offset to -980 immediately, whereas the middle and bottom bars first wait 50
 * and 100 ms.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import ch.dranera.taporder.core.AppAnimations

internal suspend fun animateTopBarOffset(topBarOffset: Animatable<Float, AnimationVector1D>) {
    topBarOffset.animateTo(
        targetValue = -980f,
        animationSpec = AppAnimations.spring(0.62, 0.86)
    )
}
