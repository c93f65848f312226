/*
 * After a delay that splashMillis derives from 0.155, fades the background opacity to 0 over 450
 * ms with ease-in-out, suspending until the fade completes or is cancelled.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.tween

import kotlinx.coroutines.delay

internal suspend fun fadeBackgroundOpacity(backgroundOpacity: Animatable<Float, AnimationVector1D>) {
    delay(splashMillis(0.155))
    backgroundOpacity.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 450,
            easing = EaseInOut
        )
    )
}
