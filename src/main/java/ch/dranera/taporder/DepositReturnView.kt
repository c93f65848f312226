/*
 * Records returned dishware per deposit type and pays the total out through one of the event's
 * allowed methods. Methods come from the deposit settings, filtered to cash, bon and card (card
 * only in employee mode), with cash as the fallback. For cash and bon, counts are kept locally and
 * submit() sends one command through the login session. Its depositReturnState is watched to show
 * success or failure. For card, the screen hands over to DepositCardRefundSection with a
 * DepositCardRefundState remembered here. A clientRef is kept across retries of the same content
 * and cleared on any edit.
 */
package ch.dranera.taporder

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.weight
import java.util.UUID

/**
 * Depot-Rückgabe: Geschirr pro Depot-Typ erfassen und den Betrag über einen der vom Anlass
 * erlaubten Kanäle auszahlen (bar, oder als Gutschein eines Bon-Typs ohne Kontingent, `deposit_return`).
 * Liest dieses Gerät Karten ([isEmployeeMode]: Tap to Pay hier), geht das Depot einer mit Karte
 * bezahlten Bestellung auf die Karte zurück ([DepositCardRefundSection]); über ein gekoppeltes
 * Terminal ([terminalRelay]) und auf die Wertkarte bietet der Schirm das noch nicht an.
 */
@Composable
fun DepositReturnView(isEmployeeMode: Boolean, terminalRelay: BarRelaySocket?, onClose: () -> Unit) {
    val session = LocalLoginService.current
    val types = session.getDepositReturnTypes()
    // If the event allows only card and this is not employee mode, the filter leaves nothing and
    // the list falls back to cash, so methods.first() below always has an element.
    val methods = session.getDepositSettingsForReturn()?.depositMethods.orEmpty()
        .filter { it == DepositRefundMethod.cash || it == DepositRefundMethod.bon || (it == DepositRefundMethod.card && isEmployeeMode) }
        .ifEmpty { listOf(DepositRefundMethod.cash) }
    // Counts are keyed by deposit type id; a missing key means 0.
    val counts = remember { mutableStateMapOf<Int, Int>() }
    // method is set from the first composition's list; if methods later changes, method keeps its
    // earlier value.
    var method by remember { mutableStateOf(methods.first()) }
    // A null clientRef means the next submit generates a fresh UUID.
    var clientRef by remember { mutableStateOf<String?>(null) }
    // Gutschein: der Bon-Typ ist die Referenz der Rückgabe; Typen mit Kontingent eignen sich nicht.
    val bonTypes = session.eventSettings?.bons.orEmpty().filter { it.quantityTotal == null }
    // A bon type is preselected only when exactly one qualifies; with zero or several, bonTypeId
    // starts null and the user picks one.
    var bonTypeId by remember { mutableStateOf(bonTypes.singleOrNull()?.id) }
    var doneText by remember { mutableStateOf<String?>(null) }
    // For example, a type with amount 2 and count 3 plus a type with amount 5 and count 1 gives a
    // total of 11; types without a count add 0.
    val total = types.sumOf { it.amount * (counts[it.id] ?: 0) }
    val state = session.depositReturnState
    // The card state is remembered here rather than inside the card section, so its lookup,
    // selection and phase survive switching the method away from card and back.
    val cardRefund = remember { DepositCardRefundState(StripeTapToPayService.shared, session) }

    // Types come with the deposit list when the menu has none.
    LaunchedEffect(Unit) {
        // Resetting on open keeps an earlier visit's success or error from showing. Loading
        // happens only when types was empty in the first composition.
        session.resetDepositReturnState()
        if (types.isEmpty()) session.loadDepositReturns()
    }

    // On success, counts and clientRef are cleared so the next return gets a new reference. On
    // failure, both are kept, so pressing the button again resends the same lines with the same
    // clientRef.
    OnChange(state) { s ->
        when (s) {
            is DepositCommandState.Succeeded -> {
                Haptics.success()
                // The refund method reported in the outcome is preferred; the currently selected
                // method is used only when the outcome has none.
                doneText = "CHF ${DepositJSON.chf(s.outcome.amount)} ${s.outcome.refundMethod?.shortTitle ?: method.shortTitle} ausbezahlt"
                counts.clear()
                clientRef = null
            }
            is DepositCommandState.Failed -> Haptics.error()
            else -> Unit
        }
    }

    fun submit() {
        // Lines are built in the order of types and only for counts above 0; types with no count
        // are left out.
        val lines = types.mapNotNull { t -> (counts[t.id] ?: 0).takeIf { it > 0 }?.let { DepositReturnLine(t.id, it) } }
        // Clearing doneText hides the previous success message while the new command runs.
        doneText = null
        // The same clientRef is reused for a retry of the same content, so it is not booked twice.
        val ref = clientRef ?: UUID.randomUUID().toString().also { clientRef = it }
        // For bon, the chosen bon type id is sent as the refund reference in string form; every
        // other method sends null.
        val refundRef = if (method == DepositRefundMethod.bon) bonTypeId?.toString() else null
        session.sendDepositReturn(lines, method, refundRef, null, null, ref)
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.systemBackground).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Depot-Rückgabe", style = AppFont.title2.weight(FontWeight.Bold), color = Color.label, modifier = Modifier.weight(1f))
            Text("Schliessen", style = AppFont.headline, color = Color.accentColor, modifier = Modifier.clickable(onClick = onClose))
        }
        if (types.isEmpty()) {
            Text("Keine Depot-Typen geladen.", style = AppFont.subheadline, color = Color.secondaryLabel)
        }
        // The stepper caps each count at 999. Every change clears clientRef, because the content
        // differs from any earlier attempt.
        if (method != DepositRefundMethod.card) types.forEach { type ->
            val qty = counts[type.id] ?: 0
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(Color.secondarySystemBackground).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(Modifier.weight(1f)) {
                    Text(type.name, style = AppFont.headline, color = Color.label)
                    Text("CHF ${DepositJSON.chf(type.amount)}", style = AppFont.subheadline, color = Color.secondaryLabel)
                }
                SymbolIcon("minus.circle.fill", tint = Color.accentColor, size = 30.dp,
                    modifier = Modifier.alpha(if (qty > 0) 1f else 0.3f).clickable(enabled = qty > 0) { Haptics.light(); counts[type.id] = qty - 1; clientRef = null })
                Text("$qty", style = AppFont.title3.weight(FontWeight.SemiBold), color = Color.label)
                SymbolIcon("plus.circle.fill", tint = Color.accentColor, size = 30.dp,
                    modifier = Modifier.alpha(if (qty < 999) 1f else 0.3f).clickable(enabled = qty < 999) { Haptics.light(); counts[type.id] = qty + 1; clientRef = null })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Choosing a method also clears clientRef, since the same lines paid out another way
            // form a different return.
            methods.forEach { m ->
                Text(
                    m.shortTitle,
                    style = AppFont.subheadline.weight(FontWeight.SemiBold),
                    color = if (m == method) Color.White else Color.label,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp))
                        .background(if (m == method) m.color else Color.secondarySystemBackground)
                        .clickable { method = m; clientRef = null }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
        if (method == DepositRefundMethod.bon) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only bon types without a quantityTotal are listed. Picking one clears clientRef
                // just like a count change.
                bonTypes.forEach { bon ->
                    Text(
                        bon.name,
                        style = AppFont.subheadline.weight(FontWeight.SemiBold),
                        color = if (bon.id == bonTypeId) Color.White else Color.label,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp))
                            .background(if (bon.id == bonTypeId) method.color else Color.secondarySystemBackground)
                            .clickable { bonTypeId = bon.id; clientRef = null }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
        }
        // The event's card fee note is passed through as is and may be null.
        if (method == DepositRefundMethod.card) DepositCardRefundSection(cardRefund, session.eventSettings?.depositCardFeeNote)
        // The error from the command state shows for every method, including card.
        state.errorMessage?.let { Text(it, style = AppFont.subheadline, color = Color.systemRed) }
        doneText?.let { Text(it, style = AppFont.headline, color = Color.label) }
        Spacer(Modifier.padding(4.dp))
        // The button needs a positive total and no command in flight, so counts for types whose
        // amount is 0 alone cannot be submitted.
        if (method != DepositRefundMethod.card) Text(
            if (state.isWorking) "Wird gebucht …" else "${method.title}: CHF ${DepositJSON.chf(total)}",
            style = AppFont.headline,
            color = Color.White,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().alpha(if (total > 0 && !state.isWorking) 1f else 0.45f)
                .clip(RoundedCornerShape(13.dp)).background(Color.accentColor)
                .clickable(enabled = total > 0 && !state.isWorking) { submit() }.padding(14.dp),
        )
    }
}
