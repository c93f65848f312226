package ch.dranera.taporder.core

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

// Text style modifiers in the manner of AppFont: each returns a copy of the style.

/** Same style with the given weight, e.g. `AppFont.subheadline.weight(FontWeight.SemiBold)`. */
fun TextStyle.weight(weight: FontWeight): TextStyle = copy(fontWeight = weight)

fun TextStyle.bold(): TextStyle = copy(fontWeight = FontWeight.Bold)

/** Tabular figures ("tnum"): every digit has the same width, so amounts and counters don't jump. */
fun TextStyle.monospacedDigit(): TextStyle = copy(fontFeatureSettings = "tnum")

fun TextStyle.monospaced(): TextStyle = copy(fontFamily = FontFamily.Monospace)

// The same modifiers called with the style as first argument.
@JvmName("weightOf")
fun weight(style: TextStyle, weight: FontWeight): TextStyle = style.weight(weight)

@JvmName("boldOf")
fun bold(style: TextStyle): TextStyle = style.bold()

@JvmName("monospacedDigitOf")
fun monospacedDigit(style: TextStyle): TextStyle = style.monospacedDigit()
