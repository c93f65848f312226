package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemTeal
import ch.dranera.taporder.core.weight
import ch.dranera.taporder.core.SymbolIcon

// Summary card of an order: subtotal, deductions, open or total amount and the current claim.
@Composable
private fun summenKarte(
    model: ServerOrderModel,
    paidItems: Int,
    totalItems: Int,
    paidAmount: Double,
    unpaidAmount: Double
) {
    CardSection(null) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            summenZeile("Zwischensumme", model.price)
            // Amounts at or below 0.001 count as zero, so floating-point leftovers produce no row.
            if (model.bonAmount > 0.001) {
                // Deductions are passed as negative values so they read as subtractions.
                summenZeile("Bon / Helferbon", -model.bonAmount, Color.systemOrange)
                summenZeile("Zu kassieren", model.netAmount)
            }
            if (model.walletAmount > 0.001) {
                // Without a short code the tag is empty and the label has no suffix.
                val tag = model.walletCodeShort?.let { " ($it)" } ?: ""
                summenZeile("Wertkarte Tap&Order$tag", -model.walletAmount, Color.systemTeal)
                // The rest row is hidden when the remainder is at most 0.004 or the whole order
                // was paid by wallet, since the card balance covers everything and no other method
                // applies.
                if (model.restAmount > 0.004 && model.paymentMethod != "wallet") {
                    val restLabel = PaymentMethodLabel.text(model.paymentMethod)
                    // An empty method label falls back to plain "Rest".
                    summenZeile(if (restLabel.isEmpty()) "Rest" else "Rest $restLabel", model.restAmount)
                }
            }
            if (model.payment.accumulatedTip > 0.001)
                summenZeile("Trinkgeld", model.payment.accumulatedTip, Color.systemGreen)
            if (paidItems > 0) summenZeile("Bereits bezahlt ($paidItems von $totalItems Artikeln)", paidAmount, Color.systemGreen)
            HorizontalDivider(color = Color.separator, thickness = 0.5.dp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(if (model.isUnpaid) "Noch offen" else "Total", style = AppFont.headline, color = Color.label)
                Spacer(Modifier.weight(1f))
                // An open order shows the unpaid amount passed in, not the model's net amount. A
                // paid order shows the net amount after the Bon deduction.
                Text(fmtChf(if (model.isUnpaid) unpaidAmount else model.netAmount),
                    style = AppFont.title3.weight(FontWeight.Bold).monospacedDigit(), color = Color.label)
            }
            // Wer kassiert gerade (Claim). Nur bei offener Order.
            val claimer = model.payment.claimedByName
            // A stale claim is hidden, so an abandoned claim doesn't block the view.
            if (claimer != null && !model.payment.claimIsStale && model.isUnpaid) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    SymbolIcon("person.fill.checkmark", size = 12.dp, tint = Color.secondaryLabel)
                    Text("$claimer kassiert gerade", style = AppFont.caption, color = Color.secondaryLabel)
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
