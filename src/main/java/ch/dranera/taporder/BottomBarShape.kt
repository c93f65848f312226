/*
 * Builds an open cubic arc on a 512-unit design grid that arches upward between two points, scaled
 * separately to the given width and height.
 */
package ch.dranera.taporder

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path

object BottomBarShape : SplashBarShape() {
    override fun path(size: Size): Path {
        val sx = size.width / 512f
        val sy = size.height / 512f
        val path = Path()
        path.moveTo(sx * 180f, sy * 315f)
        path.cubicTo(sx * 225f, sy * 265f, sx * 287f, sy * 265f, sx * 332f, sy * 315f)
        return path
    }
}
