/*
 * Suspends while the banner's swipe offset animates back to 0 with the app's standard animation
 * spec, and returns once it arrives.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import ch.dranera.taporder.core.AppAnimations

internal suspend fun topNotificationBannerReset(wischY: Animatable<Float, AnimationVector1D>) {
                        wischY.animateTo(0f, AppAnimations.appStandard)
                    }
