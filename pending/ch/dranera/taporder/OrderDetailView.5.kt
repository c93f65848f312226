package ch.dranera.taporder

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.drawableId
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.weight

// Draws one order item: quantity, name, parent and variant, prices, notes
// and a row of status chips and marking icons.
@Composable
private fun positionsZeile(item: ServerOrderItem) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The quantity, name column and price column are all aligned by baseline, so the first
            // lines of each sit on one baseline.
            Text(
                "${item.quantity}\u00d7",
                modifier = Modifier
                    .width(34.dp)
                    .alignByBaseline(),
                color = Color.label,
                textAlign = TextAlign.Start,
                style = AppFont.system(15, FontWeight.Bold).monospacedDigit(),
            )
            Column(
                modifier = Modifier.alignByBaseline(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    item.itemName,
                    color = Color.label,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                )
                // Parent name only when it differs from the item's own name
                val parentName = item.parentName
                if (!parentName.isNullOrEmpty() && parentName != item.itemName) {
                    Text(parentName, color = Color.secondaryLabel, style = AppFont.caption2)
                }
                val variantLabel = item.variantLabel
                // A null or empty variant label adds no line.
                if (!variantLabel.isNullOrEmpty()) {
                    Text(variantLabel, color = Color.secondaryLabel, style = AppFont.caption)
                }
            }
            // The weighted spacer pushes the price column to the trailing edge and keeps at least
            // 6.dp between it and the name column.
            Spacer(
                Modifier
                    .weight(1f)
                    .widthIn(min = 6.dp),
            )
            Column(
                modifier = Modifier.alignByBaseline(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // Line total, not unit price: quantity 3 at itemPrice 2.50 passes 7.50 to fmt2.
                Text(
                    fmt2(item.quantity * item.itemPrice),
                    color = Color.label,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold).monospacedDigit(),
                )
                // The unit price is shown only for quantities above 1, where it differs from the
                // line total.
                if (item.quantity > 1) {
                    Text(
                        "\u00e0 ${fmt2(item.itemPrice)}",
                        color = Color.secondaryLabel,
                        style = AppFont.caption2.monospacedDigit(),
                    )
                }
            }
        }

        val itemNotes = item.itemNotes
        if (!itemNotes.isNullOrEmpty()) {
            // 42.dp is the 34.dp quantity column plus the 8.dp row spacing, so notes start in line
            // with the item name.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 42.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SymbolIcon("text.bubble", size = 11.dp, tint = Color.secondaryLabel)
                Text(itemNotes, color = Color.secondaryLabel, style = AppFont.caption)
                Spacer(Modifier.weight(1f))
            }
        }

        // Same 42.dp indent as the notes row, keeping the chips under the name rather than under
        // the quantity.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 42.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The preparation status chip is always shown, in the colour from prepFarbe.
            chip(item.prepStatus.title, item.prepStatus.systemImage, prepFarbe(item.prepStatus))
            // No payment chip while nothing is paid. A paid quantity of at least the full quantity
            // reads "bezahlt", otherwise for example "2 von 3 bezahlt".
            if (item.paidQuantity > 0) {
                chip(
                    if (item.paidQuantity >= item.quantity) "bezahlt"
                    else "${item.paidQuantity} von ${item.quantity} bezahlt",
                    "checkmark.circle",
                    Color.systemGreen,
                )
            }
            for (kennzeichen in kennzeichnungen(item)) {
                // Markings without a matching drawable are skipped
                val id = drawableId(kennzeichen)
                if (id != 0) {
                    Image(
                        painterResource(id),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Spacer(Modifier.weight(1f))
        }
    }
}
