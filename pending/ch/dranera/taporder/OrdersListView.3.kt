package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.weight

/**
 * Die Status-Stichwörter eines Auftrags für die Suche, durch Leerzeichen getrennt.
 */
private fun statusWords(order: ServerOrderModel): String {
    // Checked first, so a cancelled order is found only by the cancel words, even if it also has a
    // payment time or status.
    if (order.isCancelled) return "storniert abgebrochen"
    // A payment time or the "paid" status each suffice; paid orders lose the open, delivered and
    // prepared words.
    if (order.paidAt != null || order.status == "paid") return "bezahlt"
    val unsent = "offen unbezahlt"
    // Delivered orders still carry the open words, e.g. a delivered, prepared order yields "offen
    // unbezahlt geliefert ausgegeben bereit fertig".
    val words = if (order.deliveredAt == null && order.status != "delivered") unsent else unsent + " geliefert ausgegeben"
    if (order.preparedAt != null || order.status == "prepared") return "$words bereit fertig"
    return words
}

/**
 * Leiste mit einer „Karte“-Schaltfläche, die [onCardLookup] auslöst, und einem knappen
 * Hinweistext.
 */
@Composable
private fun cardLookupBar(onCardLookup: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.appPanelBackground)
            .padding(horizontal = 12.dp)
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Remembered so the same source survives recomposition; with indication null the button
        // shows no ripple.
        val pressInteraction = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .pressable()
                .clip(CircleShape)
                .background(Color.accentColor)
                .clickable(
                    interactionSource = pressInteraction,
                    indication = null
                ) { onCardLookup() }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SymbolIcon("creditcard.and.123", tint = Color.White, size = 15.dp)
            Text("Karte", style = AppFont.subheadline.weight(FontWeight.SemiBold), color = Color.White)
        }
        // Weight 1 gives the hint whatever width the button leaves; longer text is cut after two
        // lines.
        Text(
            "Karte des Gasts auflegen – die Bestellung wird gesucht.",
            style = AppFont.caption,
            color = Color.White.copy(0.7f),
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
