package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.regularMaterial
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

@Composable
private fun statusBadge(order: ServerOrderModel) {
    // Order sets precedence: cancellation beats any timestamp, then later states beat earlier
    // ones, so an order with both deliveredAt and paidAt shows "Bezahlt". Either the timestamp or
    // the status string is enough.
    val (color, text) = when {
        order.isCancelled -> Color.systemRed to "Storniert"
        order.paidAt != null || order.status == "paid" -> Color.systemGreen to "Bezahlt"
        order.deliveredAt != null || order.status == "delivered" -> Color.systemBlue to "Geliefert"
        order.preparedAt != null || order.status == "prepared" -> Color.systemOrange to "Bereit"
        else -> Color.systemGray to "Offen"
    }
    Text(
        text = text,
        color = color,
        style = AppFont.caption.bold,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(color.copy(alpha = 0.18f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/**
 * A label from PickupNumber wins over table text. The table id "9999" shows as "Theke", and any
 * other id shows as "Tisch <id>".
 */
private fun tableText(tableId: String): String =
    PickupNumber.label(tableId)
        ?: if (tableId == "9999") "Theke" else "Tisch $tableId"

/**
 * Card that tells the waiter the receipt/QR is shown on the terminal.
 */
@Composable
fun terminalReceiptCard(loading: Boolean, orderId: Int?, onHide: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .padding(bottom = 12.dp)
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(16.dp),
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.15f),
                spotColor = Color.Black.copy(alpha = 0.15f),
            )
            .clip(RoundedCornerShape(16.dp))
            .background(Color.regularMaterial)
            .border(
                width = 0.7.dp,
                color = Color.label.copy(alpha = 0.12f),
                shape = RoundedCornerShape(16.dp),
            )
            .padding(14.dp),
    ) {
        // The spinner and icon are both 20dp, so the text does not shift when loading ends.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.secondaryLabel,
                strokeWidth = 2.dp,
            )
        } else {
            SymbolIcon("iphone", tint = Color.systemGreen, size = 20.dp)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = if (loading) "Quittung wird vorbereitet …"
                else "Quittung wird auf dem Terminal angezeigt",
                color = Color.label,
                style = AppFont.subheadline.weight(FontWeight.SemiBold),
            )
            // The order line needs both a finished load and a known id; otherwise only the
            // headline shows.
            if (!loading && orderId != null) {
                Text(
                    text = "Bestellung Nr. $orderId – der Gast scannt den QR am Handy.",
                    color = Color.secondaryLabel,
                    style = AppFont.caption,
                )
            }
        }
        // The hide button appears only once loading ends, so the card cannot be dismissed while
        // the receipt is still being prepared.
        if (!loading) {
            Box(
                modifier = Modifier
                    .pressable()
                    .clip(CircleShape)
                    .background(Color.secondaryLabel.copy(alpha = Color.secondaryLabel.alpha * 0.15f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onHide,
                    )
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                Text(
                    text = "Ausblenden",
                    color = Color.label,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                )
            }
        }
    }
}
