package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.weight

// Detail sheet for a recent sale: ticket summary, QR code, send status,
// resend section and close button.
@Composable
internal fun RecentSaleDetailSheet(
    service: TicketWebSocketService,
    sale: RecentSale,
    onClose: () -> Unit,
) {
    // The bitmap is rendered at the exact pixel size of the 240.dp image. At density 3.0 that is
    // 720 px, so there is no scaling. With FilterQuality.None, the QR modules keep hard edges.
    val qrPx = with(LocalDensity.current) { 240.dp.roundToPx() }
    // The QR image is regenerated only when the URL or the pixel size changes. A null result shows
    // no image.
    val qr = remember(sale.url, qrPx) { QRCodeGenerator.image(sale.url, qrPx) }
    val scope = rememberCoroutineScope()
    // The resend state starts at Idle and is not keyed on the sale. It survives recomposition for
    // as long as this sheet stays in composition.
    val resend = remember { mutableStateOf<RecentSaleResendState>(RecentSaleResendState.Idle) }

    val green = Color(0.13f, 0.6f, 0.3f)
    val cardShape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier.fillMaxSize().padding(top = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This weighted spacer and the one after the resend section share the free height equally,
        // so the content sits vertically centred. The min height keeps at least 10.dp above the
        // headline.
        Spacer(Modifier.heightIn(min = 10.dp).weight(1f))
        // The singular is used only when qty is exactly 1, so 0 reads "0 Tickets".
        Text(
            "${sale.qty} ${if (sale.qty == 1) "Ticket" else "Tickets"} · ${RecentSaleFormat.priceText(sale.total, sale.currency)}",
            color = Color.label, style = AppFont.headline,
        )
        // An empty session label produces no Text at all, so it adds no extra 18.dp gap.
        if (sale.sessionLabel.isNotEmpty()) {
            Text(sale.sessionLabel, color = Color.secondaryLabel, style = AppFont.subheadline)
        }
        qr?.let { img ->
            Image(
                bitmap = img,
                contentDescription = null,
                modifier = Modifier
                    .clip(cardShape)
                    .background(Color.White)
                    .border(1.dp, Color.label.copy(alpha = 0.1f), cardShape)
                    .padding(14.dp)
                    .size(240.dp),
                contentScale = ContentScale.Fit,
                filterQuality = FilterQuality.None,
            )
        }
        // Empfangsstatus unter dem QR-Code. Zwei Zustände:
        // - versendet  → grüner Haken + "Versendet an ..."
        // - nicht versendet → oranges Label + Hinweis (Käufer
        //   holt sich die Tickets selbst über den QR-Code)
        if (sale.sent) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 24.dp),
            ) {
                SymbolIcon("checkmark.circle.fill",
                    tint = green, size = 16.dp)
                // With no masked address, a generic sent message is shown instead of "Versendet
                // an".
                Text(
                    if (sale.emailMasked.isEmpty()) "Tickets versendet" else "Versendet an ${sale.emailMasked}",
                    color = green, textAlign = TextAlign.Center, style = AppFont.callout,
                )
            }
        } else {
            // Nicht versendet: Käufer scannt selbst, gibt Daten ein und
            // holt sich die Tickets.
            val orange = Color(0.85f, 0.55f, 0.10f)
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.padding(horizontal = 24.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SymbolIcon("clock.fill",
                        tint = orange, size = 16.dp)
                    Text("Noch nicht versendet",
                        color = orange, style = AppFont.callout)
                }
                Text(
                    "Käufer scannt den Code, gibt seine Daten ein und " +
                        "erhält die Tickets.",
                    color = Color.secondaryLabel,
                    textAlign = TextAlign.Center, style = AppFont.footnote,
                )
            }
        }
        // Email-Resend-Sektion.
        RecentSaleResendSection(resend.value, green) {
            // The resend runs in this sheet's coroutine scope and is cancelled when the sheet
            // leaves composition.
            resendRecentSaleNow(scope, resend, service, sale)
        }
        Spacer(Modifier.weight(1f))
        // The close button is clickable with indication = null, so tapping it shows no ripple or
        // press highlight.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 20.dp)
                .fillMaxWidth()
                .clip(CircleShape)
                .background(Color.accentColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { onClose() }
                .padding(vertical = 14.dp),
        ) {
            Text("Schließen", color = Color.White,
                style = AppFont.headline.weight(FontWeight.SemiBold))
        }
    }
}
