/*
 * Waits briefly, then resets the banner's swipe offset and calls the latest dismiss callback.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

internal suspend fun topNotificationBannerDismiss(
    wischY: Animatable<Float, AnimationVector1D>,
    currentOnDismiss: State<() -> Unit>,
) {
    // Suspends for 180 milliseconds before any reset.
    delay(180)
    // Snaps to 0 without animation before the callback runs.
    wischY.snapTo(0f)
    // The value is read at call time, so the newest callback is used.
    currentOnDismiss.value()
}
