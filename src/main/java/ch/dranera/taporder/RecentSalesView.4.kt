package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.weight

/** Eine Zeile: QR-Ticket + Anzahl/Preis/Datum. */
@Composable
fun row(sale: RecentSale) {
    val density = LocalDensity.current
    // The thumbnail bitmap is generated at the exact pixel size it is shown at, so it needs no
    // filtering. For example, 58 dp at density 2.75 gives 159.5, which rounds to 160 px.
    val thumbPx = with(density) { 58.dp.roundToPx() }
    // The QR image is regenerated only when the URL or the pixel size changes, for example after a
    // density change. Otherwise it is reused across recompositions.
    val qr = remember(sale.url, thumbPx) { QRCodeGenerator.image(sale.url, thumbPx) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // If no image could be produced, the row is still shown, just without the thumbnail.
        if (qr != null) {
            // QR-Vorschau — in Pixelgrösse gerendert, ohne Filterung skaliert
            Image(
                bitmap = qr,
                contentDescription = null,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .border(1.dp, Color.label.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                    .padding(4.dp)
                    .size(58.dp),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.None,
            )
        }

        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only a quantity of exactly 1 uses the singular, so 0 also reads as "Tickets".
            Text(
                "${sale.qty} ${if (sale.qty == 1) "Ticket" else "Tickets"} · " +
                    RecentSaleFormat.priceText(sale.total, sale.currency),
                color = Color.label,
                style = AppFont.subheadline.weight(FontWeight.SemiBold),
            )
            // An empty session label takes no space at all. A long one is cut to one line.
            if (sale.sessionLabel.isNotEmpty()) {
                Text(
                    sale.sessionLabel,
                    color = Color.secondaryLabel,
                    style = AppFont.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The status chip is always shown, ahead of payment method and date.
                RecentSaleStatusChip(sale.sent)
                if (sale.paymentMethod.isNotEmpty()) {
                    Text(
                        RecentSaleFormat.paymentLabel(sale.paymentMethod),
                        color = Color.secondaryLabel,
                        style = AppFont.caption2,
                    )
                }
                // If the formatted date is empty, the whole text is dropped, including its "·"
                // separator.
                RecentSaleFormat.prettyDate(sale.createdAt).takeIf { it.isNotEmpty() }?.let {
                    Text("· $it", color = Color.secondaryLabel, style = AppFont.caption2)
                }
            }
        }

        SymbolIcon("chevron.right", tint = Color.secondaryLabel, size = 12.dp)
    }
}

/** Zustands-Chip: gesendet (grün) / offen (orange). */
@Composable
private fun RecentSaleStatusChip(sent: Boolean) {
    Text(
        text = if (sent) "gesendet" else "offen",
        modifier = Modifier
            .clip(CircleShape)
            .background(if (sent) Color(0.13f, 0.66f, 0.33f) else Color(0.90f, 0.60f, 0.10f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color.White,
        style = AppFont.caption2.bold(),
    )
}
