/*
 * Draws a centered overlay scaled to the smaller side of the available space. It stacks two square
 * canvases: an opaque stroked outline from CornerFrameShape, and a smaller, faint filled path
 * built by AztecSVGShape from a fixed path string. Each path is rebuilt on every draw from the
 * canvas's current pixel size, so it follows the frame's size.
 */
package ch.dranera.taporder

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Holds the overlay as a stored composable lambda value instead of a composable function, so
 * callers invoke it as content of a constraints-aware box.
 */
internal object ComposableSingletonsAztecTargetOverlayKt {
    /**
     * The BoxWithConstraintsScope receiver supplies maxWidth and maxHeight. For 400dp by 800dp
     * constraints, frameSize is 400 × 0.45 = 180dp, the outline's CornerFrameShape argument is 180
     * × 0.16 = 28.8dp in pixels, and the inner canvas is 180 × 0.74 = 133.2dp.
     */
    internal val targetOverlay: @Composable BoxWithConstraintsScope.() -> Unit = {
        val frameSize = minOf(maxWidth, maxHeight) * 0.45f
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // This box has no size modifier, so it takes the size of its largest child, the
            // frameSize canvas. Center alignment puts the smaller canvas in the middle of the
            // outline. The second canvas is declared later, so it draws on top of the first.
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.Center,
                content = {
                    // Coins uniquement.
                    Canvas(
                        modifier = Modifier.size(frameSize),
                        onDraw = {
                            drawPath(
                                path = CornerFrameShape((frameSize * 0.16f).toPx()).path(Rect(Offset.Zero, size)),
                                color = Color.White.copy(alpha = 0.9f),
                                style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        },
                    )
                    Canvas(
                        modifier = Modifier.size(frameSize * 0.74f),
                        onDraw = {
                            drawPath(
                                path =
                                    AztecSVGShape(
                                            "M24 0L72 0L72 12L60 12L60 24L72 24L72 36L60 36L60 48L72 48L72 60L120 60L120 48L132 48L132 60L216 60L216 48L228 48L228 72L216 72L216 84L228 84L228 72L252 72L252 84L276 84L276 120L264 120L264 108L240 108L240 96L228 96L228 108L216 108L216 120L228 120L228 132L216 132L216 144L228 144L228 132L240 132L240 168L216 168L216 204L228 204L228 216L180 216L180 228L204 228L204 252L192 252L192 264L168 264L168 252L180 252L180 240L168 240L168 216L132 216L132 228L120 228L120 216L96 216L96 240L108 240L108 252L156 252L156 276L144 276L144 264L132 264L132 276L108 276L108 264L96 264L96 252L84 252L84 264L96 264L96 276L60 276L60 264L24 264L24 276L12 276L12 264L0 264L0 252L12 252L12 240L24 240L24 252L36 252L36 240L48 240L48 252L60 252L60 240L84 240L84 216L60 216L60 168L48 168L48 180L36 180L36 192L0 192L0 168L12 168L12 156L24 156L24 168L36 168L36 132L48 132L48 156L60 156L60 96L48 96L48 108L36 108L36 84L48 84L48 72L36 72L36 84L24 84L24 108L12 108L12 72L24 72L24 48L48 48L48 12L36 12L36 36L24 36L24 48L12 48L12 72L0 72L0 36L12 36L12 24L0 24L0 12L24 12ZM84 0L96 0L96 12L108 12L108 36L120 36L120 48L96 48L96 24L72 24L72 12L84 12ZM108 0L120 0L120 12L108 12ZM144 0L156 0L156 12L180 12L180 0L204 0L204 24L180 24L180 36L168 36L168 24L156 24L156 36L168 36L168 48L132 48L132 36L144 36L144 24L132 24L132 12L144 12ZM228 0L252 0L252 12L228 12ZM264 0L276 0L276 12L264 12ZM216 12L228 12L228 24L216 24ZM120 24L132 24L132 36L120 36ZM204 24L216 24L216 36L204 36ZM240 24L264 24L264 36L252 36L252 48L276 48L276 72L252 72L252 60L240 60L240 48L228 48L228 36L240 36ZM72 36L84 36L84 48L72 48ZM192 36L204 36L204 48L192 48ZM72 72L72 204L204 204L204 72ZM84 84L192 84L192 192L84 192ZM96 96L96 180L180 180L180 96ZM0 108L12 108L12 120L0 120ZM24 108L36 108L36 132L24 132L24 144L12 144L12 120L24 120ZM108 108L168 108L168 168L108 168ZM120 120L120 156L156 156L156 120ZM132 132L144 132L144 144L132 144ZM252 132L264 132L264 168L252 168ZM0 144L12 144L12 156L0 156ZM228 180L264 180L264 204L252 204L252 192L228 192ZM36 192L48 192L48 228L36 228L36 240L24 240L24 216L12 216L12 204L36 204ZM252 216L264 216L264 264L252 264L252 276L216 276L216 240L228 240L228 264L240 264L240 240L252 240ZM0 228L12 228L12 240L0 240ZM48 228L60 228L60 240L48 240ZM108 228L120 228L120 240L108 240ZM132 228L156 228L156 240L132 240ZM264 264L276 264L276 276L264 276Z",
                                        )
                                        .path(Rect(Offset.Zero, size)),
                                color = Color.White.copy(alpha = 0.22f),
                            )
                        },
                    )
                },
            )
        }
    }
}
