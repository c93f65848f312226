/*
 * Defines a Compose Shape whose outline is one open diagonal line across the given size.
 * createOutline builds a rect from the origin and the size, then delegates to path, which callers
 * can also use with any rect.
 */
package ch.dranera.taporder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class StrikeLineShape : Shape {
    // Diagonal line from bottom-left to top-right.
    fun path(rect: Rect): Path =
        Path().apply {
            moveTo(rect.left, rect.bottom)
            lineTo(rect.right, rect.top)
        }

    /**
     * A bare line fits neither the rectangle nor the rounded outline, so a Generic path outline is
     * used.
     */
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline =
        Outline.Generic(
            path(Rect(Offset.Zero, size)),
        )
}
