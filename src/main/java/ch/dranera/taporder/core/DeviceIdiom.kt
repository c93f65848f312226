package ch.dranera.taporder.core

import android.content.Context

/**
 * Runtime phone-vs-tablet detection.
 *
 * Uses `Configuration.smallestScreenWidthDp`, the smallest screen dimension,
 * which does not change with rotation. ≥ 600dp counts as a tablet.
 *
 * It never inspects the current rotation.
 */
object DeviceIdiom {
    const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

    /**
     * Exactly 600dp counts as a tablet. A phone rotated to landscape stays a phone because the
     * smallest width ignores rotation.
     */
    fun isPhone(context: Context): Boolean =
        context.resources.configuration.smallestScreenWidthDp < TABLET_MIN_SMALLEST_WIDTH_DP

    fun isTablet(context: Context): Boolean = !isPhone(context)

    /** Overloads backed by [AppPrefs.context], for callers without a [Context] at hand. */
    fun isPhone(): Boolean = isPhone(AppPrefs.context)
    fun isTablet(): Boolean = isTablet(AppPrefs.context)
}
