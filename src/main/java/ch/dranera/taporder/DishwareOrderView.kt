/*
 * Builds a dishware order for one table. A local map holds a count per item, and a table field is
 * prefilled from tableLabel. A submit button turns the positive counts into OrderItemPayload lines
 * and passes them, the trimmed table and the total to onSubmit. The view sends, resets and closes
 * nothing itself; those steps are left to onSubmit and onClose. Only items with an extra cost are
 * priced, so an order of free items totals 0 and the button then shows no amount.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.weight

/**
 * Geschirr bestellen: die Geschirr-Artikel der Speisekarte zählen (je zwischen min und max,
 * 0 = nicht bestellt) und für einen Tisch bestellen. [onSubmit] bekommt Tisch, Positionen (eigener
 * Name und Ausgabestelle, Preis nur bei Aufpreis) und den Betrag.
 */
@Composable
fun DishwareOrderView(
    items: List<DishwareItem>,
    tableLabel: String,
    onClose: () -> Unit,
    onSubmit: (table: String, lines: List<OrderItemPayload>, euros: Double) -> Unit,
) {
    // Counts are keyed by item id, with a missing key meaning 0. The map is not keyed to items, so
    // it keeps entries for ids that drop out of the list.
    val counts = remember { mutableStateMapOf<Int, Int>() }
    // The table starts as tableLabel once; a later tableLabel passed in does not replace what is
    // in the field.
    var table by remember { mutableStateOf(tableLabel) }
    // An item whose hasExtraCost is false is priced at 0.0, even when extraCost holds a value.
    fun price(item: DishwareItem) = if (item.hasExtraCost) item.extraCost else 0.0
    val total = items.sumOf { price(it) * (counts[it.id] ?: 0) }
    // Submitting needs a non-blank table and at least one positive count; the total may be 0.
    val canSubmit = table.isNotBlank() && counts.values.any { it > 0 }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.systemBackground).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Geschirr bestellen", style = AppFont.title2.weight(FontWeight.Bold), color = Color.label, modifier = Modifier.weight(1f))
            Text("Schliessen", style = AppFont.headline, color = Color.accentColor, modifier = Modifier.clickable(onClick = onClose))
        }
        Text("Tisch", style = AppFont.subheadline, color = Color.secondaryLabel)
        BasicTextField(
            value = table,
            onValueChange = { table = it.take(20) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            textStyle = AppFont.title3.copy(color = Color.label),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground).padding(12.dp),
        )
        // max falls back to 99 when maxQty is 0 or less. For example, with minQty 3 and maxQty 10,
        // plus from 0 jumps to 3 and then steps 4 … 10, while minus from 3 drops to 0 because 2 <
        // 3.
        items.forEach { item ->
            val qty = counts[item.id] ?: 0
            // The first tap gives the minimum quantity; below it the line drops back to 0.
            val max = if (item.maxQty > 0) item.maxQty else 99
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(Color.secondarySystemBackground).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(item.name, style = AppFont.headline, color = Color.label)
                    if (item.hasExtraCost) Text("Aufpreis ${fmtChf(item.extraCost)}", style = AppFont.subheadline, color = Color.secondaryLabel)
                }
                SymbolIcon("minus.circle.fill", tint = Color.accentColor, size = 30.dp,
                    modifier = Modifier.alpha(if (qty > 0) 1f else 0.3f).clickable(enabled = qty > 0) {
                        // Minus never leaves a count between 1 and minQty − 1; any step below the
                        // minimum drops the line to 0.
                        Haptics.light(); counts[item.id] = if (qty - 1 < item.minQty) 0 else qty - 1
                    })
                Text("$qty", style = AppFont.title3.weight(FontWeight.SemiBold), color = Color.label)
                SymbolIcon("plus.circle.fill", tint = Color.accentColor, size = 30.dp,
                    modifier = Modifier.alpha(if (qty < max) 1f else 0.3f).clickable(enabled = qty < max) {
                        // The minimum is applied first and the cap last. For example, with minQty
                        // 5 and max 3, the first tap gives maxOf(1, 5) = 5, which is capped to 3.
                        Haptics.light(); counts[item.id] = maxOf(qty + 1, item.minQty).coerceAtMost(max)
                    })
            }
        }
        Text(
            if (total > 0) "Bestellen · ${fmtChf(total)}" else "Bestellen",
            style = AppFont.headline,
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().alpha(if (canSubmit) 1f else 0.45f)
                .clip(RoundedCornerShape(13.dp)).background(Color.accentColor)
                .clickable(enabled = canSubmit) {
                    // Lines follow the order of items. getValue cannot fail here, because the
                    // filter kept only ids with a count above 0. Items without an extra cost go
                    // out with unitPrice 0.0, and every line carries the item's own name and
                    // orderPoint.
                    val lines = items.filter { (counts[it.id] ?: 0) > 0 }.map {
                        OrderItemPayload(it.id, counts.getValue(it.id), unitPrice = price(it), customName = it.name, customOrderPoint = it.orderPoint)
                    }
                    // canSubmit only checked isNotBlank, so the table is trimmed here; " 12 " is
                    // sent as "12". The total passed is the one computed in this composition.
                    onSubmit(table.trim(), lines, total)
                }.padding(14.dp),
        )
    }
}
