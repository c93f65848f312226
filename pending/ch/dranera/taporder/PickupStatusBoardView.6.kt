package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemOrange
import kotlin.math.max
import kotlin.math.min

@Composable
private fun BoxWithConstraintsScope.PickupStatusColumnsContent(
    snapshot: PickupStatusSnapshot,
) {
    val boxWidth = maxWidth
    val boxHeight = maxHeight
    val preparingWidth = boxWidth * 0.42f
    // Clamped to 20–40: a width of 800dp gives 28, anything under about 571dp stays at 20 and
    // anything over about 1143dp stays at 40.
    val scaleFactor = max(20f, min(boxWidth.value * 0.035f, 40f))
    // Ranges 44–88 as scaleFactor does, and is handed to the columns as labelSize.
    val iconSize = scaleFactor * 2.2f

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        PickupStatusColumn(
            title = "In Zubereitung",
            icon = "flame.fill",
            numbers = snapshot.preparing,
            color = Color.systemOrange,
            highlighted = false,
            size = DpSize(preparingWidth, boxHeight),
            iconSize = scaleFactor,
            labelSize = iconSize,
            modifier = Modifier
                .width(preparingWidth)
                .fillMaxHeight(),
        )

        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(Color.separator),
        )

        PickupStatusColumn(
            title = "Abholbereit",
            icon = "checkmark.circle.fill",
            numbers = snapshot.ready,
            color = Color(0.13f, 0.68f, 0.31f),
            highlighted = true,
            size = DpSize(boxWidth * 0.58f, boxHeight),
            iconSize = scaleFactor,
            labelSize = iconSize,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
    }
}

// Repeated numbers get a running index so every entry id stays unique.
fun pickupNumberEntries(numbers: List<Int>): List<PickupNumberEntry> {
    val seen = mutableMapOf<Int, Int>()
    return numbers.map { number ->
        val index = seen[number] ?: 0
        seen[number] = index + 1
        // Input [7, 3, 7] gives ids "7#0", "3#0", "7#1"; an empty list gives no entries.
        PickupNumberEntry(id = "$number#$index", number = number)
    }
}
