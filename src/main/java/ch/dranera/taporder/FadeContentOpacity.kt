/*
 * After a delay that splashMillis derives from 0.341, fades the content opacity to 0 over a
 * shorter 280 ms tween whose ease-in speeds up toward the end.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.tween

import kotlinx.coroutines.delay

internal suspend fun fadeContentOpacity(contentOpacity: Animatable<Float, AnimationVector1D>) {
    delay(splashMillis(0.341))
    contentOpacity.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 280,
            easing = EaseIn
        )
    )
}
