package ch.dranera.taporder

import androidx.compose.ui.unit.Dp
import kotlin.math.max
import kotlin.math.min

object AusgabeDisplayView {
    // Columns chosen by item count, limited by how many cards of the minimum width fit.
    fun columnCount(n: Int, width: Dp): Int {
        if (n <= 1) return 1
        val byCount = when {
            n == 2 -> 2
            n == 3 -> 3
            n == 4 -> 2
            n == 5 || n == 6 || n == 7 || n == 8 || n == 9 -> 3
            n in 10..12 -> 4
            else -> 5
        }
        val minCardWidth = 320f
        // At least 1 even when width is below one card.
        val maxByWidth = max(1, (width.value / minCardWidth).toInt())
        // For example, n=7 at 700dp: byCount 3, maxByWidth 2, giving 2 columns.
        return max(1, min(byCount, min(maxByWidth, n)))
    }

    fun clamp(v: Float, lo: Float, hi: Float): Float = min(max(v, lo), hi)
}
