/*
 * Defines a fixed typography scale of text styles in the default font family, plus builders for
 * custom sizes and a set of named weight tokens. The three system overloads converge on one path:
 * the Int and Double versions convert the size to Float and delegate to the Float version, which
 * picks the monospace family only when asked. mono is a shortcut into that same path with
 * monospacing forced on. The object holds no mutable state, so every style is built once when the
 * object is first used.
 */
package ch.dranera.taporder.core

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Semibold (600); the default Android font family renders it between Medium and Bold. */
val SemiboldOnAndroid: FontWeight = FontWeight.SemiBold

/**
 * iOS-style typography scale built on the default font family.
 */
object AppFont {
    /**
     * Sizes are in sp, so they scale with the user's font-size setting; the four title levels
     * share Normal weight and differ only in size, from 34 down to 20.
     */
    val largeTitle: TextStyle = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
    val title: TextStyle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
    val title2: TextStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
    val title3: TextStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)

    /**
     * headline and body are both 17 sp, so weight is the only thing that tells them apart.
     */
    val headline: TextStyle = TextStyle(fontSize = 17.sp, fontWeight = SemiboldOnAndroid, fontFamily = FontFamily.Default)
    val body: TextStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
    val callout: TextStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
    val subheadline: TextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
    val footnote: TextStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
    val caption: TextStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
    val caption2: TextStyle = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)

    /** Builds a text style of the given size and weight; `rounded` has no effect. */
    fun system(size: Int, weight: FontWeight = FontWeight.Normal, monospaced: Boolean = false, rounded: Boolean = false): TextStyle {
        // An Int converts to Float exactly, so system(15) gives the same style as system(15f).
        return system(size.toFloat(), weight, monospaced, rounded)
    }

    fun system(size: Double, weight: FontWeight = FontWeight.Normal, monospaced: Boolean = false, rounded: Boolean = false): TextStyle {
        // The Double is narrowed to Float before use; ordinary sizes such as 14.5 pass through
        // unchanged.
        return system(size.toFloat(), weight, monospaced, rounded)
    }

    fun system(size: Float, weight: FontWeight = FontWeight.Normal, monospaced: Boolean = false, rounded: Boolean = false): TextStyle {
        // rounded is accepted but never read, so only monospaced can change the family.
        val family = when {
            monospaced -> FontFamily.Monospace
            else -> FontFamily.Default
        }
        return TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = family)
    }

    /** The family every style uses. */
    val fontFamily: FontFamily = FontFamily.Default

    /** Monospaced style of the given size, e.g. for codes and tabular text. */
    fun mono(size: Float, weight: FontWeight = FontWeight.Normal): TextStyle = system(size, weight, monospaced = true)

    // Convenience weight tokens
    val regular: FontWeight = FontWeight.Normal
    val medium: FontWeight = FontWeight.Medium
    val semibold: FontWeight = SemiboldOnAndroid
    val bold: FontWeight = FontWeight.Bold
    /**
     * heavy maps to ExtraBold (800), which sits between bold (700) and black (900).
     */
    val heavy: FontWeight = FontWeight.ExtraBold
    val black: FontWeight = FontWeight.Black
    val light: FontWeight = FontWeight.Light
    val thin: FontWeight = FontWeight.Thin
    val ultraLight: FontWeight = FontWeight.ExtraLight
}
