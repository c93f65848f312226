/*
 * Renders the card-refund part of the deposit screen as a view over a DepositCardRefundState and
 * the card service it holds. The service's lookup state decides the top message. The state's
 * refundable orders become selectable rows and its refund lines become quantity steppers. The
 * refund phase decides the result message and the bottom button. Every action goes back through
 * the state (select, setQty, startLookup, refund), so besides a coroutine scope this composable
 * keeps nothing of its own. A DisposableEffect ties the service's lookup guard to the time this
 * section is on screen.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight

/**
 * Depot-Rückgabe auf die Karte im Depot-Schirm: die Karte des Gasts lesen, eine mit ihr
 * bezahlte Bestellung mit offenem Depot wählen und deren Depot-Zeilen auf die Karte zurückerstatten
 * ([DepositCardRefundState]; [feeNote] ist der Gebühren-Hinweis des Anlasses).
 */
@Composable
fun DepositCardRefundSection(state: DepositCardRefundState, feeNote: String?) {
    // rememberCoroutineScope gives a scope that is cancelled when this section leaves the
    // composition; it is the scope handed to startLookup and refund below.
    val scope = rememberCoroutineScope()
    val service = state.service
    // As the card lookup page: a finished lookup is reset on opening and the reader prepared.
    DisposableEffect(Unit) {
        // Skipping the reset while the state is busy keeps a running lookup from being wiped when
        // the section reappears. The state is remembered by the parent screen, so switching the
        // payout method away and back keeps it.
        if (!state.isBusy) service.resetCardLookup()
        service.prepareForPayment()
        // onDispose runs whenever the section leaves the composition, even in the middle of a
        // lookup, so every entry into this effect is matched by exactly one releaseCardLookupGuard
        // call.
        onDispose { service.releaseCardLookupGuard() }
    }
    // The phase is read once per recomposition and drives three things: whether order rows are
    // clickable, the result message and the bottom button.
    val phase = state.phase

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        feeNote?.let { Text(it, style = AppFont.caption, color = Color.secondaryLabel) }
        // A Result with orders prints nothing here because the order rows below show it; only a
        // Result with no refundable orders gets a message.
        when (val lookup = service.cardLookupState) {
            is CardLookupState.Idle -> Text(
                "Karte oder Handy des Gasts an das Gerät halten – zurückerstattet wird auf die Karte, mit der bezahlt wurde.",
                style = AppFont.subheadline, color = Color.secondaryLabel,
            )
            is CardLookupState.Reading -> {
                Text("Karte oder Handy an das Gerät halten …", style = AppFont.headline, color = Color.label)
                // The hint is shown only while the state is Reading; in every other lookup state
                // it is not rendered.
                service.cardLookupHint?.let { Text(it, style = AppFont.subheadline, color = Color.systemOrange) }
            }
            is CardLookupState.Searching -> Text("Karte gelesen – Bestellungen werden gesucht …", style = AppFont.headline, color = Color.label)
            is CardLookupState.Failed -> Text(lookup.message, style = AppFont.subheadline, color = Color.systemRed)
            is CardLookupState.Result -> if (state.refundableOrders.isEmpty()) {
                Text("Zu dieser Karte ist kein Depot offen, das auf die Karte zurückgeht.", style = AppFont.subheadline, color = Color.secondaryLabel)
            }
        }
        // The masked last four digits appear whenever the state holds a read card, whatever the
        // current lookup state.
        state.readCard?.last4?.let { Text("Gelesen: •••• $it", style = AppFont.subheadline.weight(FontWeight.SemiBold), color = Color.label) }

        state.refundableOrders.forEach { order ->
            val selected = order.id == state.selectedOrderId
            // Rows stay clickable in every phase except Refunding, so the chosen order can't
            // change while its refund runs; the selected row gets a 15 % blue tint.
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
                    .background(if (selected) Color.systemBlue.copy(alpha = 0.15f) else Color.secondarySystemBackground)
                    .clickable(enabled = phase !is DepositCardRefundPhase.Refunding) { state.select(order) }.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("#${order.id}", style = AppFont.headline, color = Color.label)
                order.tableId?.let { Text(CardLookupLabels.table(it), style = AppFont.subheadline, color = Color.secondaryLabel, modifier = Modifier.weight(1f)) }
                Text("Depot offen CHF ${DepositJSON.chf(order.depositRefundCap)}", style = AppFont.subheadline, color = Color.secondaryLabel)
            }
        }

        // Quantities missing from state.qty count as 0.
        state.refundLines.forEach { line ->
            val qty = state.qty[line.typeId] ?: 0
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(line.name, style = AppFont.headline, color = Color.label)
                    Text("CHF ${DepositJSON.chf(line.unitAmount)} · offen ${line.openQty}", style = AppFont.subheadline, color = Color.secondaryLabel)
                }
                // The two steppers keep each value in 0..openQty. For example, with openQty 3 and
                // qty 3, plus is dimmed and disabled, so this screen only calls setQty with values
                // in that range.
                SymbolIcon("minus.circle.fill", tint = Color.accentColor, size = 30.dp,
                    modifier = Modifier.alpha(if (qty > 0) 1f else 0.3f).clickable(enabled = qty > 0) { state.setQty(line, qty - 1) })
                Text("$qty", style = AppFont.title3.weight(FontWeight.SemiBold), color = Color.label)
                SymbolIcon("plus.circle.fill", tint = Color.accentColor, size = 30.dp,
                    modifier = Modifier.alpha(if (qty < line.openQty) 1f else 0.3f).clickable(enabled = qty < line.openQty) { state.setQty(line, qty + 1) })
            }
        }

        // Only Done, NoReference and Failed show a message; every other phase leaves this space
        // empty.
        when (phase) {
            is DepositCardRefundPhase.Done -> Text(
                "CHF ${DepositJSON.chf(phase.amount)} auf die Karte zurückerstattet",
                style = AppFont.headline, color = Color.label,
            )
            is DepositCardRefundPhase.NoReference -> Text(phase.message, style = AppFont.subheadline, color = Color.systemRed)
            is DepositCardRefundPhase.Failed -> Text(phase.message, style = AppFont.subheadline, color = Color.systemRed)
            else -> Unit
        }

        // Reading the card comes first; with an order chosen (and not yet refunded) the refund.
        val refunding = phase is DepositCardRefundPhase.Refunding
        // chooseCard is true before any order is picked and again after Done, so the button turns
        // back into a card read for the next guest.
        val chooseCard = state.selectedOrder == null || phase is DepositCardRefundPhase.Done
        // In card-read mode the button only needs an idle state. In refund mode it needs canRefund
        // and no refund already running.
        val enabled = if (chooseCard) !state.isBusy else state.canRefund && !refunding
        // One button serves both steps. In card-read mode it calls startLookup. Otherwise it calls
        // refund with null as its second argument, and its label is the card method's title
        // followed by the selected amount.
        Text(
            when {
                // The label tells a first read ("Karte lesen") apart from reading another card
                // after any earlier lookup.
                chooseCard -> if (service.cardLookupState is CardLookupState.Idle) "Karte lesen" else "Andere Karte lesen"
                refunding -> "Wird zurückerstattet …"
                else -> "${DepositRefundMethod.card.title}: CHF ${DepositJSON.chf(state.selectedAmount)}"
            },
            style = AppFont.headline,
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.45f).clip(RoundedCornerShape(13.dp))
                .background(DepositRefundMethod.card.color)
                .clickable(enabled = enabled) { if (chooseCard) state.startLookup(scope) else state.refund(scope, null) }
                .padding(14.dp),
        )
    }
}
