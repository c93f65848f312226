package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel

/**
 * The automatic deposit lines of a cart: one per deposit type, in the order the types first
 * appear. Pieces and amounts of all lines with that type are summed; lines without a deposit
 * give none.
 */
fun cartDepositLines(lines: List<CartLine>): List<CartDepositLine> {
    val out = LinkedHashMap<Int, CartDepositLine>()
    for (line in lines) {
        val typeId = line.item.depositTypeId ?: continue
        if (!line.item.hasDeposit || line.depositPieces <= 0) continue
        val known = out[typeId]
        out[typeId] = if (known == null) {
            CartDepositLine(typeId, line.item.depositName.orEmpty(), line.depositPieces, line.lineDeposit)
        } else {
            known.copy(quantity = known.quantity + line.depositPieces, amount = known.amount + line.lineDeposit)
        }
    }
    return out.values.toList()
}

/** Sum of all deposits in the cart (already part of each line's charge). */
fun cartDepositTotal(lines: List<CartLine>): Double = lines.sumOf { it.lineDeposit }

/** A deposit line in the cart: display only, no actions. */
@Composable
fun CartDepositRow(deposit: CartDepositLine, qtyWidth: Dp = 44.dp) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.widthIn(min = qtyWidth), contentAlignment = Alignment.CenterStart) {
            SymbolIcon("arrow.uturn.backward", size = 14.dp, tint = Color.secondaryLabel)
        }
        Text(deposit.label, style = AppFont.subheadline, color = Color.secondaryLabel, maxLines = 1)
        Spacer(Modifier.weight(1f))
        Text(fmtChf(deposit.amount), style = AppFont.subheadline.monospacedDigit(), color = Color.secondaryLabel)
    }
}
