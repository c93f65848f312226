/*
 * Sets the banner's swipe offset to target at once, with no animation, and stops any running
 * animation.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun topNotificationBannerSnapTo(
    wischY: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
                            wischY.snapTo(target)
                        }
