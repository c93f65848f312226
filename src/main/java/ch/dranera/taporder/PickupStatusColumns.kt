package ch.dranera.taporder

import androidx.compose.ui.unit.DpSize
import kotlin.math.max

/**
 * Pure grid math for the pickup status board columns.
 */
internal object PickupStatusColumns {
    /**
     * Example: 200x300 dp, count 4, emphasised gives 200 * 0.26 = 52; secondary gives 41.6.
     * Negative counts get 0.11.
     */
    fun numberFont(count: Int, size: androidx.compose.ui.unit.DpSize, emphasis: Boolean): Float =
        // The font shrinks step-wise as the count grows, but never
        // drops below the floor (40 emphasised, 30 secondary).
        max(
            if (emphasis) 40f else 30f,
            minOf(size.width.value, size.height.value) * when (count) {
                in 0..2 -> 0.34f
                in 3..4 -> 0.26f
                in 5..8 -> 0.20f
                in 9..15 -> 0.15f
                else -> 0.11f
            } * (if (emphasis) 1f else 0.80f),
        )
}
