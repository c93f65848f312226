/*
 * Converts a response time and a damping fraction into Compose spring specs, and offers standard
 * and bouncy presets for several value types.
 */
package ch.dranera.taporder.core

import androidx.compose.animation.core.SpringSpec
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.pow

/**
 * iOS SwiftUI spring(response: s) ≈ ωn = 2π / s.
 */
object AppAnimations {
    fun <T> springSpecFor(response: Double, dampingFraction: Double, visibilityThreshold: T? = null): SpringSpec<T> {
        // Stiffness is the square of the natural angular frequency 2π/response. With response
        // 0.35, ω ≈ 17.95 rad/s, so stiffness ≈ 322.3. dampingFraction passes straight through as
        // dampingRatio.
        val stiffness = (2 * PI / response).pow(2).toFloat()
        return androidx.compose.animation.core.spring(
            dampingRatio = dampingFraction.toFloat(),
            stiffness = stiffness,
            visibilityThreshold = visibilityThreshold
        )
    }

    fun springSpec(response: Double, dampingFraction: Double): SpringSpec<Float> =
        springSpecFor(response, dampingFraction, 0.01f)

    /**
     * Same result as springSpec, under a shorter name.
     */
    fun spring(response: Double, dampingFraction: Double): SpringSpec<Float> =
        springSpec(response, dampingFraction)

    fun springSpecDp(response: Double, dampingFraction: Double): SpringSpec<Dp> =
        springSpecFor(response, dampingFraction, 0.1.dp)

    fun springSpecOffset(response: Double, dampingFraction: Double): SpringSpec<Offset> =
        springSpecFor(response, dampingFraction, Offset(0.5f, 0.5f))

    fun springSpecIntOffset(response: Double, dampingFraction: Double): SpringSpec<IntOffset> =
        springSpecFor(response, dampingFraction, IntOffset(1, 1))

    fun springSpecIntSize(response: Double, dampingFraction: Double): SpringSpec<IntSize> =
        springSpecFor(response, dampingFraction, IntSize(1, 1))

    fun springSpecColor(response: Double, dampingFraction: Double): SpringSpec<Color> =
        springSpecFor(response, dampingFraction, null)

    /**
     * Every preset uses response 0.35. A dampingFraction of 1.0 is critically damped, so there is
     * no overshoot, while 0.8 allows a slight overshoot.
     */
    val appStandard:       SpringSpec<Float>  = springSpec(response = 0.35, dampingFraction = 1.0)
    val appBouncy:         SpringSpec<Float>  = springSpec(response = 0.35, dampingFraction = 0.8)
    val appStandardDp:     SpringSpec<Dp>     = springSpecDp(response = 0.35, dampingFraction = 1.0)
    val appBouncyDp:       SpringSpec<Dp>     = springSpecDp(response = 0.35, dampingFraction = 0.8)
    val appStandardOffset: SpringSpec<Offset> = springSpecOffset(response = 0.35, dampingFraction = 1.0)
    val appBouncyOffset:   SpringSpec<Offset> = springSpecOffset(response = 0.35, dampingFraction = 0.8)
    val appStandardIntOffset: SpringSpec<IntOffset> = springSpecIntOffset(response = 0.35, dampingFraction = 1.0)
    val appBouncyIntOffset:   SpringSpec<IntOffset> = springSpecIntOffset(response = 0.35, dampingFraction = 0.8)
    val appStandardIntSize:   SpringSpec<IntSize>   = springSpecIntSize(response = 0.35, dampingFraction = 1.0)
    val appStandardColor:     SpringSpec<Color> = springSpecColor(response = 0.35, dampingFraction = 1.0)

    /**
     * Generic forms for types that have no preset; the caller supplies the threshold, which
     * defaults to null.
     */
    fun <T> standard(visibilityThreshold: T? = null): SpringSpec<T> =
        springSpecFor(0.35, 1.0, visibilityThreshold)

    fun <T> bouncy(visibilityThreshold: T? = null): SpringSpec<T> =
        springSpecFor(0.35, 0.8, visibilityThreshold)
}
