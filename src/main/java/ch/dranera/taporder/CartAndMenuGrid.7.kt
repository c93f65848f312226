package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.Haptics

@Composable
fun MenuItemCell(
    item: MenuItemModel,
    prepStat: ItemPrepStat? = null,
    limitReached: Boolean = false,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier) {
        // Passes the constraints it was given on as the cell size, always with isActive false.
        MenuItemCell(item, prepStat, maxWidth.value, maxHeight.value, false, limitReached, Modifier.fillMaxSize())
    }
}
