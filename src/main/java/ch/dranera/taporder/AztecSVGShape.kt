package ch.dranera.taporder

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A Compose [Shape] drawing an Aztec module cluster from an SVG path string. The SVG path spans
 * the 276×276 module grid and is scaled to whatever rect it is drawn into.
 *
 * Parses the subset we emit: commands `M`,`L`,`Z` with absolute coordinates, separated by commas
 * and/or whitespace. Filled with the even-odd rule.
 */
class AztecSVGShape(val pathString: String) : Shape {

    /**
     * Re-parses pathString on every outline request.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(path(Rect(Offset.Zero, size)))

    fun path(rect: Rect): Path {
        val tokens = tokenize(pathString)
        val out = Path()
        var i = 0
        // Consumes only a numeric token. A command letter stops the coordinate loops without being
        // consumed, so the outer loop reads it next.
        fun nextNumber(): Float? {
            while (i < tokens.size) {
                val t = tokens[i]
                val n = t.toDoubleOrNull()
                if (n != null) { i += 1; return n.toFloat() }
                return null
            }
            return null
        }
        var start = Offset.Zero
        var last = Offset.Zero
        while (i < tokens.size) {
            val cmd = tokens[i]; i += 1
            // Tokens other than M, L and Z are consumed and ignored.
            when (cmd) {
                "M" -> {
                    // If x parses but y does not, x is still consumed and the M is dropped.
                    val x = nextNumber(); val y = if (x != null) nextNumber() else null
                    if (x != null && y != null) {
                        val p = mapPoint(Offset(x, y), rect); start = p; last = p
                        out.moveTo(p.x, p.y)
                        // Further pairs after M are implicit line-to points, as in SVG.
                        while (true) {
                            val nx = nextNumber() ?: break
                            val ny = nextNumber() ?: break
                            val np = mapPoint(Offset(nx, ny), rect); last = np
                            out.lineTo(np.x, np.y)
                        }
                    }
                }
                "L" -> {
                    while (true) {
                        val x = nextNumber() ?: break
                        val y = nextNumber() ?: break
                        val p = mapPoint(Offset(x, y), rect); last = p
                        out.lineTo(p.x, p.y)
                    }
                }
                "Z" -> { out.close(); last = start }
            }
        }
        // Even-odd fill renders nested subpaths as holes.
        out.fillType = PathFillType.EvenOdd
        return out
    }

    private fun mapPoint(p: Offset, rect: Rect): Offset {
        // SVG coords 0..(276) map to the rect; module grid is 276×276.
        val sx = rect.left + p.x / 276 * (rect.right - rect.left)
        // For example, y 138 in a rect 0..552 tall maps to 276.
        val sy = rect.top + p.y / 276 * (rect.bottom - rect.top)
        return Offset(sx, sy)
    }

    private fun tokenize(s: String): List<String> {
        // Split on spaces, tabs, newlines and commas; isolate the command letters as their own tokens.
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        fun flush() { if (cur.isNotEmpty()) { out.add(cur.toString()); cur.setLength(0) } }
        for (c in s) {
            when {
                c == ' ' || c == '\t' || c == '\n' || c == ',' -> flush()
                // A minus sign starts a new token, so "10-5" yields "10" and "-5".
                c == '-' -> { flush(); cur.append(c) }
                c == 'M' || c == 'L' || c == 'Z' -> { flush(); out.add(c.toString()) }
                else -> cur.append(c)
            }
        }
        flush()
        return out
    }
}
