/*
 * Lays out a pickup status snapshot as equal-width columns side by side, dealing order lines and
 * then status lines into them round-robin by index. The column count comes from columnCount
 * applied to the number of order lines. Each column after the first is preceded by a faint
 * vertical bar as a separator.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

@Composable
fun PickupStatusColumns(status: PickupStatusSnapshot, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier) {
        // Clamped to at least one so that the width division and the modulo below never see zero.
        val columns = maxOf(1, columnCount(status.orderLines.size))
        val itemSpacing = 8.dp
        // The width left after the gaps is shared equally: for example, 400dp wide with 3 columns
        // gives (400 - 2*8) / 3 = 128dp each.
        val columnWidth = (maxWidth - (itemSpacing * (columns - 1))) / columns
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(itemSpacing, alignment = Alignment.CenterHorizontally),
        ) {
            for (index in 0 until columns) {
                Row(
                    Modifier.width(columnWidth),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The separator is drawn only between columns, never before the first one.
                    if (index > 0) {
                        Column(Modifier.width(1.dp).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                            Text("|", color = Color.secondaryLabel.copy(alpha = .28f), style = AppFont.body)
                        }
                    }
                    Column(
                        Modifier.width(columnWidth),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        status.orderLines.indices.filter { it % columns == index }.forEach { lineIndex ->
                            PickupOrderLabelText(status.orderLines[lineIndex])
                        }
                        // Status lines are dealt with the same modulo, separately from the order
                        // lines, and appear below them in each column; every status label gets the
                        // snapshot's ready flag.
                        status.statusLines.indices.filter { it % columns == index }.forEach { lineIndex ->
                            PickupStatusLabelText(status.statusLines[lineIndex], status.ready)
                        }
                    }
                }
            }
        }
    }
}
