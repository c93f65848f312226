/*
 * Animates the banner's swipe offset to -260 with the standard spec, while Reset and SlideBack
 * bring it back to 0.
 */
package ch.dranera.taporder

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import ch.dranera.taporder.core.AppAnimations

internal suspend fun topNotificationBannerSlideIn(wischY: Animatable<Float, AnimationVector1D>) {
                    wischY.animateTo(-260f, AppAnimations.appStandard)
                }
