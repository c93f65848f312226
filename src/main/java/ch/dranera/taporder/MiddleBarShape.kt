/*
 * Draws a soft arc for a splash bar, designed in a 512 by 512 box and scaled to the given size.
 */
package ch.dranera.taporder

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path

/** Mittlerer Balken – weicher Horizontal-Bogen. */
internal object MiddleBarShape : SplashBarShape() {
    override fun path(size: Size): Path {
        // Each axis scales on its own, so at width 256 sx is 0.5 and the start x becomes 60.
        val sx = size.width / 512f
        val sy = size.height / 512f
        return Path().apply {
            moveTo(120f * sx, 255f * sy)
            // The curve runs from x 120 to 392 at y 255, with control points at y 170; both pairs
            // are symmetric about x 256.
            cubicTo(190f * sx, 170f * sy, 322f * sx, 170f * sy, 392f * sx, 255f * sy)
        }
    }
}
