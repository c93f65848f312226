/*
 * Builds outline icons as ImageVectors: builder fixes a 24dp size on a 24-unit viewport, stroke
 * adds one black, unfilled, round-capped path per call, and roundedPolygon, roundedRect and
 * chevron supply the geometry. Each public icon is built lazily on first access and then reused.
 */
package ch.dranera.taporder.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/**
 * SF Symbol-style outline icons drawn as stroked vectors on a 24x24 viewport.
 */
object SFShapes {
    private const val VIEWPORT = 24f

    private class Pt(val x: Float, val y: Float)

    /**
     * Returns the point distance units from from along the line toward to; coinciding points give
     * no direction, so from itself is returned. Example: from (0,0) to (3,4), distance 2 gives
     * (1.2, 1.6).
     */
    private fun towards(from: Pt, to: Pt, distance: Float): Pt {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val len = sqrt(dx * dx + dy * dy)
        if (len == 0f) return from
        return Pt(from.x + dx / len * distance, from.y + dy / len * distance)
    }

    /**
     * Cuts each corner radii[i] units back along both adjacent edges and joins the two cut points
     * with a curve; radii needs at least as many entries as points.
     */
    private fun PathBuilder.roundedPolygon(points: List<Pt>, radii: List<Float>) {
        val n = points.size
        for (i in 0 until n) {
            val curr = points[i]
            // Adding n before the modulus keeps the index non-negative, so vertex 0 wraps to the
            // last vertex.
            val prev = points[(i + n - 1) % n]
            val next = points[(i + 1) % n]
            val rad = radii[i]
            val from = towards(curr, prev, rad)
            val to = towards(curr, next, rad)
            if (i == 0) moveTo(from.x, from.y) else lineTo(from.x, from.y)
            // Both control points sit two thirds of the way from a cut point toward the vertex,
            // the cubic form of a quadratic curve bent by the corner.
            curveTo(
                from.x + (curr.x - from.x) * 2f / 3f,
                from.y + (curr.y - from.y) * 2f / 3f,
                to.x + (curr.x - to.x) * 2f / 3f,
                to.y + (curr.y - to.y) * 2f / 3f,
                to.x,
                to.y,
            )
        }
        close()
    }

    /**
     * Traces the edges starting from the top one, ending each side with a quarter arc of radius r;
     * this assumes r is at most half of w and h.
     */
    private fun PathBuilder.roundedRect(x: Float, y: Float, w: Float, h: Float, r: Float) {
        moveTo(x + r, y)
        lineTo(x + w - r, y)
        arcTo(r, r, 0f, false, true, x + w, y + r)
        lineTo(x + w, y + h - r)
        arcTo(r, r, 0f, false, true, x + w - r, y + h)
        lineTo(x + r, y + h)
        arcTo(r, r, 0f, false, true, x, y + h - r)
        lineTo(x, y + r)
        arcTo(r, r, 0f, false, true, x + r, y)
        close()
    }

    private fun builder(name: String): ImageVector.Builder =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = VIEWPORT,
            viewportHeight = VIEWPORT,
        )

    /**
     * Returns the builder so stroke calls chain before build.
     */
    private fun ImageVector.Builder.stroke(strokeWidth: Float, block: PathBuilder.() -> Unit): ImageVector.Builder =
        addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )

    /**
     * Vertex 0 is the left point, so its cut radius comes first in the radii list.
     */
    val deleteLeft: ImageVector by lazy {
        builder("SF.delete.left")
            .stroke(1.8f) {
                roundedPolygon(
                    listOf(Pt(1.6f, 12f), Pt(8.2f, 4.6f), Pt(22.4f, 4.6f), Pt(22.4f, 19.4f), Pt(8.2f, 19.4f)),
                    listOf(2.0f, 1.8f, 2.4f, 2.4f, 1.8f),
                )
            }
            .stroke(1.8f) {
                moveTo(12.5f, 9.2f); lineTo(18.1f, 14.8f)
                moveTo(18.1f, 9.2f); lineTo(12.5f, 14.8f)
            }
            .build()
    }

    /**
     * Cells span 1.2 to 10.8 and 13.2 to 22.8 on each axis, leaving a 2.4-unit gap.
     */
    val rectangleGrid2x2: ImageVector by lazy {
        builder("SF.rectangle.grid.2x2")
            .stroke(1.4f) {
                roundedRect(1.2f, 3.2f, 9.6f, 7.6f, 1.9f)
                roundedRect(13.2f, 3.2f, 9.6f, 7.6f, 1.9f)
                roundedRect(1.2f, 13.2f, 9.6f, 7.6f, 1.9f)
                roundedRect(13.2f, 13.2f, 9.6f, 7.6f, 1.9f)
            }
            .build()
    }

    /**
     * Draws an open two-segment stroke from a through tip to b; the four chevrons below mirror
     * each other about the 12-unit center.
     */
    private fun chevron(name: String, a: Pt, tip: Pt, b: Pt): ImageVector =
        builder(name).stroke(2.4f) {
            moveTo(a.x, a.y); lineTo(tip.x, tip.y); lineTo(b.x, b.y)
        }.build()

    val chevronRight: ImageVector by lazy {
        chevron("SF.chevron.right", Pt(9f, 5.6f), Pt(15.4f, 12f), Pt(9f, 18.4f))
    }

    val chevronLeft: ImageVector by lazy {
        chevron("SF.chevron.left", Pt(15f, 5.6f), Pt(8.6f, 12f), Pt(15f, 18.4f))
    }

    val chevronDown: ImageVector by lazy {
        chevron("SF.chevron.down", Pt(5.6f, 9f), Pt(12f, 15.4f), Pt(18.4f, 9f))
    }

    val chevronUp: ImageVector by lazy {
        chevron("SF.chevron.up", Pt(5.6f, 15f), Pt(12f, 8.6f), Pt(18.4f, 15f))
    }
}
