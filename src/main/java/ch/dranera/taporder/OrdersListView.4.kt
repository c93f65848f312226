package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon

/**
 * Draws one swipe action as a cell filled with the action's tint, showing a white icon above its
 * title, both centered; the whole cell is the tap target.
 */
@Composable
private fun OrdersSwipeActionCell(
    action: OrdersSwipeAction,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition. Paired with indication = null, a tap
    // shows no ripple or pressed highlight.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier =
            modifier
                .background(action.tint)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onClick() },
                ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SymbolIcon(
            name = action.systemImage,
            size = 22.dp,
            tint = Color.White,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = action.title,
            color = Color.White,
            maxLines = 1,
            style = AppFont.caption2,
        )
    }
}
