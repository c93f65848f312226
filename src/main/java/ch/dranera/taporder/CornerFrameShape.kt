/*
 * A Compose shape whose outline is only the four corner brackets of its bounds, not a full
 * rectangle.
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
import kotlin.math.min

class CornerFrameShape(val cornerLength: Float) : Shape {
    fun path(rect: Rect): Path {
        // Caps the arm length at half the shorter side so arms from neighbouring corners never
        // cross; a cornerLength of 40f on a 60 by 200 rect gives 30f.
        val length = min(cornerLength, min(rect.width, rect.height) / 2f)
        return Path().apply {
            // Each corner is its own subpath opened by moveTo, running from one arm end through
            // the corner to the other arm end.
            moveTo(rect.left, rect.top + length)
            lineTo(rect.left, rect.top)
            lineTo(rect.left + length, rect.top)

            moveTo(rect.right - length, rect.top)
            lineTo(rect.right, rect.top)
            lineTo(rect.right, rect.top + length)

            moveTo(rect.right, rect.bottom - length)
            lineTo(rect.right, rect.bottom)
            lineTo(rect.right - length, rect.bottom)

            moveTo(rect.left + length, rect.bottom)
            lineTo(rect.left, rect.bottom)
            lineTo(rect.left, rect.bottom - length)
        }
    }

    /**
     * The outline uses the layout size with origin zero; layoutDirection and density do not affect
     * it.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(path(Rect(Offset.Zero, size)))
}
