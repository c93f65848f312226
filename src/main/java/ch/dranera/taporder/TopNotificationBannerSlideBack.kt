/*
 * Animates the banner's swipe offset back to 0 with the app's standard spec, suspending until the
 * animation finishes.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import ch.dranera.taporder.core.AppAnimations

internal suspend fun topNotificationBannerSlideBack(wischY: Animatable<Float, AnimationVector1D>) {
                            wischY.animateTo(0f, AppAnimations.appStandard)
                        }
