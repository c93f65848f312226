package ch.dranera.taporder

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.systemGray

// Placeholder cell for an empty menu slot: a dashed, rounded outline sized to fill the cell.
@Composable
fun EmptyMenuCell(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val dashWidth = 1.dp.toPx()
        val dashLength = 4.dp.toPx()
        // A stroke is centred on its path; insetting by half its width keeps the outline from
        // being clipped at the canvas edge.
        val offset = Offset(dashWidth / 2, dashWidth / 2)
        // Half per side: a 100 px cell with a 2 px stroke gives a 98 px box at 1 px.
        val cellSize = Size(size.width - dashWidth, size.height - dashWidth)
        val cornerRadius = 12.dp.toPx()
        
        drawRoundRect(
            color = Color.systemGray.copy(alpha = 0.2f),
            topLeft = offset,
            size = cellSize,
            cornerRadius = CornerRadius(cornerRadius, cornerRadius),
            style = Stroke(
                width = dashWidth,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength, dashLength), 0f)
            )
        )
    }
}
