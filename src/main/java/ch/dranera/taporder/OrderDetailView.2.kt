package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed

// Helpers that build the order detail card, a labelled info row and the status badge.

@Composable
private fun karte(content: @Composable () -> Unit) {
    // Clip precedes background so the card corners are rounded; padding is applied last and sits
    // inside the card.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.secondarySystemGroupedBackground)
            .padding(14.dp),
    ) { content() }
}

@Composable
private fun zeile(
    icon: String,
    text: String,
    color: Color = Color.secondaryLabel,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 16dp slot keeps the text in every row at the same indent, whatever width the
        // icon draws.
        Box(Modifier.width(16.dp), contentAlignment = Alignment.Center) {
            // Icon and text share one color, so a caller's override tints both.
            SymbolIcon(name = icon, size = 12.dp, tint = color)
        }
        Text(text, style = AppFont.caption, color = color)
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun statusBadge(order: ServerOrderModel, modifier: Modifier = Modifier) {
    // Cancelled wins, then paid, delivered and prepared, in that order.
    val (color, label) = when {
        order.isCancelled -> Color.systemRed to "Storniert"
        // A timestamp or a matching status string is enough on its own, so an order with paidAt
        // set shows "Bezahlt" whatever its status says.
        order.paidAt != null || order.status == "paid" -> Color.systemGreen to "Bezahlt"
        order.deliveredAt != null || order.status == "delivered" -> Color.systemBlue to "Geliefert"
        order.preparedAt != null || order.status == "prepared" -> Color.systemOrange to "Bereit"
        else -> Color.systemGray to "Offen"
    }
    // Clip comes before background so the tint fills a pill shape; padding comes after so the tint
    // also covers the space around the label.
    Text(
        label,
        style = AppFont.caption.bold(),
        color = color,
        modifier = modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.18f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
