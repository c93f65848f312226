package ch.dranera.taporder

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import kotlin.math.abs

/** A line with quantity still open: a tap moves one piece into this round's selection. */
@Composable
internal fun LazyItemScope.barOpenRow(state: BarMainViewState, line: CartLine, active: Int, open: Int, mark: Int) {
    BarPerItemRow(line, "$active×", "${fmtChf(line.unitCharge)} · $open offen") {
        Haptics.selection()
        state.selectQty = state.selectQty + (line.id to (mark + 1).coerceAtMost(open))
    }
}

/** A line selected for this round: a tap moves one piece back. */
@Composable
internal fun LazyItemScope.barSelectedRow(state: BarMainViewState, line: CartLine, mark: Int, open: Int) {
    BarPerItemRow(line, "$mark×", fmtChf(line.unitCharge * mark)) {
        Haptics.selection()
        val left = mark - 1
        state.selectQty = if (left > 0) state.selectQty + (line.id to left.coerceAtMost(open)) else state.selectQty - line.id
    }
}

@Composable
private fun BarPerItemRow(line: CartLine, count: String, detail: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(count, style = monospacedDigit(AppFont.headline), color = Color.label)
        Text(line.displayTitle, style = AppFont.body, color = Color.label, modifier = Modifier.weight(1f))
        Text(detail, style = monospacedDigit(AppFont.footnote), color = Color.secondaryLabel)
    }
}

/**
 * Snaps the cart share back to the default when it ends within 16 dp of it, and keeps the
 * previous share for moves under 4 dp. [total] is the width (or height) in dp.
 */
internal fun snappedSplitRatio(ratio: Float, total: Float, previous: Float): Float {
    if (abs(ratio - previous) * total < 4f) return previous
    if (abs(ratio - BarStationLayout.cartDefaultRatio) * total < 16f) return BarStationLayout.cartDefaultRatio
    return ratio
}
