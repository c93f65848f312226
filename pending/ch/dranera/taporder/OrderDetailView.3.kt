package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.weight

// This excerpt is one section of a larger file. It holds the small label chip,
// the status colour lookup, the label list builder and the header card of the
// order detail screen. The members it relies on, declared in other sections:
//   @Composable private fun karte(content: @Composable () -> Unit)
//   @Composable fun kopfKarteInhalt(model: ServerOrderModel, service: LoginWebSocketService)

@Composable
internal fun chip(text: String, symbol: String, color: Color) {
    // The fill is the chip colour at 15% alpha, drawn behind the icon and text in full colour.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon(symbol, size = 11.dp, tint = color)
        Text(
            text,
            style = AppFont.caption2.weight(FontWeight.SemiBold),
            color = color
        )
    }
}

/**
 * The when is exhaustive over the enum, so a new PrepStatus value won't compile until it gets a
 * colour here.
 */
internal fun prepFarbe(status: PrepStatus): Color = when (status) {
    PrepStatus.open -> Color.systemGray
    PrepStatus.preparing -> Color.systemOrange
    PrepStatus.ready -> Color.systemBlue
    PrepStatus.served -> Color.systemGreen
}

/**
 * Returns label keys in a fixed order: the diet label first, then the age labels.
 */
internal fun kennzeichnungen(item: ServerOrderItem): List<String> {
    val labels = mutableListOf<String>()
    // The when stops at the first true branch, so a vegan item gets only the vegan label even if
    // it is also flagged vegetarian.
    when {
        item.isVegan -> labels += "label_vegan"
        item.isVegetarian -> labels += "label_vegetarian"
    }
    // Age labels are added independently, so an item with both flags gets both keys; with no flag
    // set the list is empty.
    if (item.minAge16) labels += "label_min16"
    if (item.minAge18) labels += "label_min18"
    return labels
}

// ── Kopf ────────────────────────────────────────────────────────────────────

@Composable
private fun kopfKarte(model: ServerOrderModel, service: LoginWebSocketService) {
    karte {
        kopfKarteInhalt(model, service)
    }
}
