package ch.dranera.taporder

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path

/**
 * Bogen der oberen Bar von (70, 185) nach (442, 185) mit Kontrollpunkten
 * auf y=80. Alle Maße gelten in 512er-Koordinaten und werden skaliert.
 */
object TopBarShape : SplashBarShape() {
    /**
     * x and y scale separately, so a 1024×512 size moves the start to (140, 185). The curve peaks
     * at y=106.25, not at 80.
     */
    override fun path(size: Size): Path {
        val sx = size.width / 512f
        val sy = size.height / 512f
        val p = Path()
        p.moveTo(70f * sx, 185f * sy)
        p.cubicTo(150f * sx, 80f * sy, 362f * sx, 80f * sy, 442f * sx, 185f * sy)
        return p
    }
}
