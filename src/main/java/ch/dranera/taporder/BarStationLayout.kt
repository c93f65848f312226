/*
 * Holds shared dimensions and ratios for the bar station screen and sizes its grid cells.
 */
package ch.dranera.taporder

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

/** Einheitliche Masse für die Bar-Station. */
object BarStationLayout {
    const val evenTabsMax = 6
    val headerSpacing = 10.dp
    val headerHorizontalPadding = 10.dp
    val headerTopPadding = 8.dp
    val headerBottomPadding = 6.dp
    val headerButtonSide = 44.dp
    val gridSpacing = 8.dp
    val gridPadding = 10.dp

    /**
     * Vertical padding comes before heightIn, so the 44.dp minimum applies inside that padding.
     */
    fun Modifier.cartHeaderFrame(): Modifier = padding(top = headerTopPadding, bottom = headerBottomPadding)
        .heightIn(min = headerButtonSide)
        .padding(horizontal = 16.dp)

    /**
     * Spacing between cells is subtracted before dividing, so 336.dp across 4 columns gives (336 −
     * 3·8) / 4 = 78.dp; column or row counts below 1 count as 1, and no cell shrinks below 20.dp.
     */
    fun cellSize(availableWidth: Dp, availableHeight: Dp, columns: Int, rows: Int): DpSize {
        val cols = maxOf(1, columns)
        val rowsOk = maxOf(1, rows)
        val spacing = gridSpacing
        val w = maxOf(20.dp, (availableWidth - spacing * (cols - 1)) / cols)
        val h = maxOf(20.dp, (availableHeight - spacing * (rowsOk - 1)) / rowsOk)
        return DpSize(w, h)
    }

    const val itemsWidthRatio = 0.6f

    fun itemsWidth(total: Dp): Dp = total * itemsWidthRatio

    const val cartDefaultRatio = 0.45f
    const val cartMinRatio = 0.35f
    const val cartMaxRatio = 0.55f
}
