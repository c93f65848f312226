/*
 * Defines the app's brand and fixed light-mode colors as companion extensions, parses hex strings
 * into colors in two byte orders, and supplies two animated visuals. `pressable` merges its own
 * pointer tracking with an optional hoisted interaction source into one pressed flag. That flag
 * drives two springs for scale and dim, which the graphics layer and draw step read.
 * `PaymentResultIcon` starts three `Animatable` values once on entry and applies them all through
 * one graphics layer.
 */
package ch.dranera.taporder.core

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The signature brand accent used throughout the app. */
val Color.Companion.brandBlue: Color get() = Color(0xFF1666B1)

/** Brand app-icon gradient endpoints, in Display P3. */
val Color.Companion.brandIconBlue: Color get() = Color(0.22825f, 0.39951f, 1.0f, 1.0f, ColorSpaces.DisplayP3)

/**
 * Second stop of `brandIcon`; the gradient reaches it at 0.7 of the height and holds it from there
 * to the bottom.
 */
val Color.Companion.brandIconViolet: Color get() = Color(0.4483f, 0.43463f, 1.0f, 1.0f, ColorSpaces.DisplayP3)

/** The brand gradient as a vertical brush, top blue into bottom violet. */
val Brush.Companion.brandIcon: Brush get() = verticalGradient(
    0.0f to Color.brandIconBlue,
    0.7f to Color.brandIconViolet,
)

// MARK: - System colors, light mode.
// Label hierarchy, fills, backgrounds and materials as fixed values;
// no automatic dark-mode counterpart.
val Color.Companion.label: Color get() = Color(0xFF000000)

/**
 * Colors below full alpha are translucent tints over whatever lies beneath; the top byte is alpha,
 * so 0x99 is 153/255, about 60% opacity.
 */
val Color.Companion.secondaryLabel: Color get() = Color(0x993C3C43)

val Color.Companion.tertiaryLabel: Color get() = Color(0x4D3C3C43)

val Color.Companion.quaternaryLabel: Color get() = Color(0x2E3C3C43)

/**
 * Holds the same value as `tertiaryLabel` but is a separate getter, so editing one does not change
 * the other.
 */
val Color.Companion.placeholderText: Color get() = Color(0x4D3C3C43)

val Color.Companion.separator: Color get() = Color(0x4A3C3C43)

val Color.Companion.opaqueSeparator: Color get() = Color(0xFFC6C6C8)

val Color.Companion.systemGray: Color get() = Color(0xFF8E8E93)

val Color.Companion.systemGray2: Color get() = Color(0xFFAEAEB2)

val Color.Companion.systemGray3: Color get() = Color(0xFFC7C7CC)

val Color.Companion.systemGray4: Color get() = Color(0xFFD1D1D6)

val Color.Companion.systemGray5: Color get() = Color(0xFFE5E5EA)

val Color.Companion.systemGray6: Color get() = Color(0xFFF2F2F7)

val Color.Companion.systemFill: Color get() = Color(0x33787880)

val Color.Companion.secondarySystemFill: Color get() = Color(0x29787880)

val Color.Companion.tertiarySystemFill: Color get() = Color(0x1F767680)

val Color.Companion.quaternarySystemFill: Color get() = Color(0x14747480)

val Color.Companion.systemBackground: Color get() = Color(0xFFFFFFFF)

/**
 * The materials are plain white at rising opacity from `ultraThinMaterial` to `thickMaterial`;
 * nothing here blurs.
 */
val Color.Companion.ultraThinMaterial: Color get() = Color(0x8CFFFFFF)

val Color.Companion.thinMaterial: Color get() = Color(0xB3FFFFFF)

val Color.Companion.regularMaterial: Color get() = Color(0xCCFFFFFF)

val Color.Companion.thickMaterial: Color get() = Color(0xEDFFFFFF)

/**
 * Same value as `systemGray6` and `systemGroupedBackground`, each kept as its own literal.
 */
val Color.Companion.secondarySystemBackground: Color get() = Color(0xFFF2F2F7)

val Color.Companion.tertiarySystemBackground: Color get() = Color(0xFFFFFFFF)

val Color.Companion.systemGroupedBackground: Color get() = Color(0xFFF2F2F7)

val Color.Companion.secondarySystemGroupedBackground: Color get() = Color(0xFFFFFFFF)

val Color.Companion.tertiarySystemGroupedBackground: Color get() = Color(0xFFF2F2F7)

val Color.Companion.systemGreen: Color get() = Color(0xFF34C759)

val Color.Companion.systemRed: Color get() = Color(0xFFFF3B30)

val Color.Companion.systemOrange: Color get() = Color(0xFFFF9500)

val Color.Companion.systemBlue: Color get() = Color(0xFF007AFF)

val Color.Companion.systemYellow: Color get() = Color(0xFFFFCC00)

val Color.Companion.systemPurple: Color get() = Color(0xFFAF52DE)

val Color.Companion.systemTeal: Color get() = Color(0xFF30B0C7)

val Color.Companion.systemIndigo: Color get() = Color(0xFF5856D6)

val Color.Companion.systemPink: Color get() = Color(0xFFFF2D55)

val Color.Companion.systemMint: Color get() = Color(0xFF00C7BE)

val Color.Companion.systemBrown: Color get() = Color(0xFFA2845E)

val Color.Companion.systemCyan: Color get() = Color(0xFF32ADE6)

// MARK: - Aliases onto the system colors.
val Color.Companion.iosGreen: Color get() = systemGreen

/**
 * Each alias is a getter that reads its system color on every access, so editing a system color
 * also changes its alias.
 */
val Color.Companion.iosRed: Color get() = systemRed

val Color.Companion.iosOrange: Color get() = systemOrange

val Color.Companion.iosBlue: Color get() = systemBlue

val Color.Companion.iosYellow: Color get() = systemYellow

val Color.Companion.iosPurple: Color get() = systemPurple

val Color.Companion.iosTeal: Color get() = systemTeal

val Color.Companion.iosIndigo: Color get() = systemIndigo

val Color.Companion.iosPink: Color get() = systemPink

val Color.Companion.iosMint: Color get() = systemMint

val Color.Companion.iosGray: Color get() = systemGray

/**
 * Resolves to `systemBlue`, not `brandBlue`.
 */
val Color.Companion.accentColor: Color get() = systemBlue

/**
 * Parses an optional '#' followed by RRGGBB or AARRGGBB; for example, "#80FF0000" gives alpha
 * 128/255 ≈ 0.50 with full red. Null, blank, wrongly sized or non-hex input returns null rather
 * than throwing.
 */
internal fun colorFromHex(hex: String?): Color? {
    if (hex == null) return null

    var s = hex.trim()
    if (s.isEmpty()) return null

    if (s.startsWith("#")) s = s.substring(1)
    // Only 6 or 8 digits pass, so short forms such as "#FFF" return null.
    if (s.length != 6 && s.length != 8) return null

    // A `Long` is needed because eight hex digits can exceed the `Int` range, for example
    // FFFFFFFF.
    val value = s.toLongOrNull(16) ?: return null
    // A leading minus sign still parses, to a negative number, and is rejected here.
    if (value < 0) return null

    val a: Float
    val r: Float
    val g: Float
    val b: Float

    if (s.length == 8) {
        // In the 8-digit form the top byte is alpha, then red, green and blue, each scaled from
        // 0..255 to 0..1.
        a = ((value shr 24) and 0xFF).toFloat() / 255.0f
        r = ((value shr 16) and 0xFF).toFloat() / 255.0f
        g = ((value shr 8) and 0xFF).toFloat() / 255.0f
        b = (value and 0xFF).toFloat() / 255.0f
    } else {
        // Six digits carry no alpha, so the color is fully opaque.
        a = 1.0f
        r = ((value shr 16) and 0xFF).toFloat() / 255.0f
        g = ((value shr 8) and 0xFF).toFloat() / 255.0f
        b = (value and 0xFF).toFloat() / 255.0f
    }

    return Color(red = r, green = g, blue = b, alpha = a)
}

/**
 * Like `colorFromHex`, but the 8-digit form is RRGGBBAA with alpha last; for example, "#FF000080"
 * gives full red at alpha 128/255.
 */
internal fun colorFromHexRGBA(hex: String?): Color? {
    if (hex == null) return null

    // Trims only tabs and Unicode space separators; a newline stays in the string and makes the
    // length or hex check fail, returning null.
    var s = hex.trim { it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
    if (s.isEmpty()) return null

    if (s.startsWith("#")) s = s.substring(1)
    if (s.length != 6 && s.length != 8) return null

    val value = s.toLongOrNull(16) ?: return null
    if (value < 0) return null

    if (s.length == 8) {
        val r = ((value shr 24) and 0xFF).toFloat() / 255.0f
        val g = ((value shr 16) and 0xFF).toFloat() / 255.0f
        val b = ((value shr 8) and 0xFF).toFloat() / 255.0f
        val a = (value and 0xFF).toFloat() / 255.0f
        return Color(red = r, green = g, blue = b, alpha = a)
    }

    val r = ((value shr 16) and 0xFF).toFloat() / 255.0f
    val g = ((value shr 8) and 0xFF).toFloat() / 255.0f
    val b = (value and 0xFF).toFloat() / 255.0f
    return Color(red = r, green = g, blue = b, alpha = 1.0f)
}

/**
 * The app-wide pressed treatment: scales to [scale] and darkens with a 6% black
 * overlay while pressed, spring-animated.
 * When [interactionSource] is null the modifier tracks the press itself without
 * consuming pointer events, so gestures of the wrapped content keep working.
 * When [interactionSource] is given, its pressed state drives the effect.
 *
 * The dim is drawn with [BlendMode.SrcAtop] into an offscreen layer
 * ([CompositingStrategy.Offscreen]) so it tints only pixels already drawn and
 * leaves transparent regions transparent. The offscreen layer is used only
 * while the dim is visible, avoiding its cost at rest.
 */
fun Modifier.pressable(
    scale: Float = 0.97f,
    interactionSource: MutableInteractionSource? = null,
): Modifier =
    composed {
        // Written only by the pointer handler below, so it stays false whenever a source is
        // passed.
        val pressed = remember { mutableStateOf(false) }
        // Collected only when a source exists; with none, the hoisted part counts as not pressed.
        val hoisted = interactionSource?.collectIsPressedAsState()?.value ?: false
        // Either input alone is enough to show the pressed look.
        val isPressed = pressed.value || hoisted
        // Remembered so both animations share one spec instead of building a new one on every
        // recomposition.
        val spring: SpringSpec<Float> = remember {
            AppAnimations.springSpec(0.25, 1.0)
        }
        val animatedScale by animateFloatAsState(
            targetValue = if (isPressed) scale else 1f,
            animationSpec = spring,
            label = "pressableScale",
        )
        // Its target flips at the same moment as the scale's, on the same spring, so shrinking and
        // dimming move together.
        val animatedDim by animateFloatAsState(
            targetValue = if (isPressed) 0.06f else 0f,
            animationSpec = spring,
            label = "pressableDim",
        )
        val modifier = this.then(
            if (interactionSource == null) {
                // Keyed on `Unit`, so the handler is not restarted on recomposition; it writes to
                // the remembered state captured above.
                Modifier.pointerInput(Unit) {
                    awaitEachGesture {
                        // Accepts a down that a child has already consumed, so wrapped buttons
                        // still get the effect.
                        awaitFirstDown(requireUnconsumed = false)
                        pressed.value = true
                        // The `finally` block clears the flag on release, on gesture cancellation
                        // and when the coroutine is cancelled, so the effect cannot stay stuck on.
                        try {
                            waitForUpOrCancellation()
                        } finally {
                            pressed.value = false
                        }
                    }
                }
            } else {
                // With a source, this modifier adds no input handling; press feedback comes only
                // from interactions emitted into that source.
                Modifier
            },
        )
        // The animated values are read inside the layer block, on each layer update.
        modifier.graphicsLayer {
            scaleX = animatedScale
            scaleY = animatedScale
            // Below 0.001 the leftover spring tail counts as zero, so the layer drops back to
            // `Auto` once the dim has faded out.
            compositingStrategy = if (animatedDim > 0.001f) {
                CompositingStrategy.Offscreen
            } else {
                CompositingStrategy.Auto
            }
        }.drawWithContent {
            // Content first, then the dim on top; `SrcAtop` keeps the content's alpha. At full
            // press that is 6% black over opaque pixels only.
            drawContent()
            if (animatedDim > 0.001f) {
                drawRect(Color.Black.copy(alpha = animatedDim), blendMode = BlendMode.SrcAtop)
            }
        }
    }

/**
 * Shows a symbol that animates in once when it enters composition; later changes to `kind` do not
 * restart the effect, because it is keyed on `Unit`.
 */
@Composable
internal fun PaymentResultIcon(
    systemName: String,
    color: Color,
    size: Dp = 90.dp,
    kind: PaymentResultIconKind = PaymentResultIconKind.success,
    modifier: Modifier = Modifier,
) {
    // Starts at 60% scale and fully transparent, so nothing shows until the effect runs.
    val appearScale = remember { Animatable(0.6f) }
    val appearAlpha = remember { Animatable(0f) }
    // Holds the horizontal offset in dp; it is converted to pixels when applied.
    val shakeX = remember { Animatable(0f) }

    // Runs once: fade in and scale up; success adds a small pop, failure a
    // horizontal spring-shake after a short pause.
    LaunchedEffect(Unit) {
        // Alpha and scale run as concurrent child coroutines of the effect.
        launch { appearAlpha.animateTo(1f, animationSpec = AppAnimations.appBouncy) }
        launch {
            // Runs in the same coroutine as the pop that follows, so the pop starts only after the
            // scale has reached 1.
            appearScale.animateTo(1f, animationSpec = AppAnimations.appBouncy)
            if (kind == PaymentResultIconKind.success) {
                // Gentle, finite pop (~1.12 then settle) -- visible but quiet.
                appearScale.animateTo(1.12f, animationSpec = AppAnimations.springSpec(0.2, 0.6))
                appearScale.animateTo(1f, animationSpec = AppAnimations.springSpec(0.3, 0.6))
            }
        }
        // The shake runs in the effect's own body, alongside the two launched animations.
        if (kind == PaymentResultIconKind.failure) {
            // The targets alternate sides with shrinking reach and end at 0, so the icon comes to
            // rest centered.
            val offsets = listOf(-10f, 8f, -6f, 4f, 0f)
            val spring: SpringSpec<Float> = AppAnimations.springSpec(0.12, 0.5)
            // The first target starts at 160 ms and each later one 60 ms after the previous: -10,
            // 8, -6, 4, then 0 at 400 ms. Each new `animateTo` on `shakeX` interrupts the one
            // still in flight.
            delay(160)
            for ((index, value) in offsets.withIndex()) {
                if (index > 0) delay(60)
                launch { shakeX.animateTo(value, animationSpec = spring) }
            }
        }
    }

    // The caller's modifier comes first, with this layer appended to it.
    SymbolIcon(
        systemName,
        modifier.graphicsLayer {
            scaleX = appearScale.value
            scaleY = appearScale.value
            alpha = appearAlpha.value
            // Converts the dp offset to pixels; for example, -10 at density 2 moves the icon 20 px
            // left.
            translationX = shakeX.value * density
        },
        size,
        color,
    )
}
