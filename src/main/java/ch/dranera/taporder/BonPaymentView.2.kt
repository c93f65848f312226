package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private fun bonType(bonTypes: List<BonTypeModel>, bonId: Int): BonTypeModel? =
    bonTypes.firstOrNull { it.id == bonId }

private fun selectedCount(drafts: MutableState<List<BonRedemptionDraft>>, bonId: Int): Int =
    drafts.value.count { it.bonId == bonId }

/**
 * Returns null when there are no items or no rule applies. Otherwise the strictest rule wins.
 * Example: 5 of an item with qty 2 needs ceil(5/2)=3 bons.
 */
private fun deckbareAnzahl(items: List<BonPaymentLine>, openTotal: Double, model: BonTypeModel): Int? {
    if (items.isEmpty()) return null
    val candidates = mutableListOf<Int>()
    // Menüartikel: pro Artikel ceil(Menge / qty) Bons, der grösste Wert zählt.
    if (model.menuItems.isNotEmpty()) {
        var required = 0
        model.menuItems.forEach { requirement ->
            val quantity = items.filter { it.itemId == requirement.itemId }
                .sumOf { it.quantity }
            if (quantity > 0) {
                // A qty of 0 or less counts as 1, avoiding division by zero.
                val target = max(1, requirement.qty)
                required = max(required, ceil(quantity.toDouble() / target).toInt())
            }
        }
        candidates += required
    }
    // Gratisartikel: ceil(Menge / freeQty) Bons.
    if (model.freeItems.isNotEmpty() && model.freeQty > 0) {
        val eligible = model.freeItems.map { it.itemId }.toSet()
        val count = items.filter { eligible.contains(it.itemId) }.sumOf { it.quantity }
        candidates += ceil(count.toDouble() / model.freeQty).toInt()
    }
    // Betrag: pro angefangenem Betrag ein Bon.
    model.amount?.takeIf { it > 0.001 }?.let {
        candidates += ceil(openTotal / it).toInt()
    }

    if (candidates.isEmpty()) return null
    return max(0, candidates.maxOrNull() ?: 0)
}

private fun canAdd(
    leftToPay: Int,
    drafts: MutableState<List<BonRedemptionDraft>>,
    items: List<BonPaymentLine>,
    openTotal: Double,
    model: BonTypeModel,
): Boolean {
    // The total number of drafts never exceeds leftToPay, across all bon types.
    if (drafts.value.size >= leftToPay || model.isExhausted) return false
    if (model.remaining?.let { selectedCount(drafts, model.id) >= it } == true) return false
    // With no computable coverage, the count is capped only by leftToPay and remaining.
    return deckbareAnzahl(items, openTotal, model)?.let { selectedCount(drafts, model.id) < it } ?: true
}

private fun deckungErreicht(
    items: List<BonPaymentLine>,
    openTotal: Double,
    drafts: MutableState<List<BonRedemptionDraft>>,
    model: BonTypeModel,
): Boolean {
    // Without a computable coverage, coverage is never reported as reached.
    val deliverable = deckbareAnzahl(items, openTotal, model) ?: return false
    return selectedCount(drafts, model.id) >= deliverable
}

private fun draftTitle(bonTypes: List<BonTypeModel>, draft: BonRedemptionDraft): String =
    bonType(bonTypes, draft.bonId)?.name ?: draft.bonName ?: "Bon #${draft.bonId}"

private fun scheduleQuote(
    service: LoginWebSocketService,
    scope: CoroutineScope,
    quoteJob: MutableState<Job?>,
    drafts: MutableState<List<BonRedemptionDraft>>,
    quotedDrafts: MutableState<List<BonRedemptionDraft>?>,
    items: List<BonPaymentLine>,
    orderId: Int,
    immediately: Boolean,
) {
    // Cancel any pending quote first so at most one delayed request is outstanding.
    quoteJob.value?.cancel()
    if (drafts.value.isEmpty()) {
        quotedDrafts.value = null
        service.resetBonQuoteState()
        return
    }
    val current = drafts.value
    quoteJob.value = scope.launch {
        // Kurzes Warten fasst schnell aufeinanderfolgende Taps zu einer Anfrage zusammen.
        if (!immediately) delay(350)
        // The snapshot must still match the current drafts after the delay. If a tap changed them
        // meanwhile, this request is dropped because a newer job handles it.
        if (isActive && current == drafts.value) requestQuote(items, service, orderId, quotedDrafts, current)
    }
}

private fun requestQuote(
    items: List<BonPaymentLine>,
    service: LoginWebSocketService,
    orderId: Int,
    quotedDrafts: MutableState<List<BonRedemptionDraft>?>,
    drafts: List<BonRedemptionDraft>,
) {
    // The list index serves as the line identifier in the quote.
    val lines = items.mapIndexed { index, item ->
        BonQuoteLine(index, item.itemId, item.quantity, item.unitPrice)
    }
    // Drafts only count as quoted when the request was actually sent.
    quotedDrafts.value = if (service.requestBonQuote(lines, orderId, drafts)) drafts else null
}

private fun cancel(service: LoginWebSocketService, onCancel: () -> Unit, quoteJob: MutableState<Job?>) {
    // Cancelling before the reset stops a delayed request from firing after the state was cleared.
    quoteJob.value?.cancel()
    service.resetBonQuoteState()
    onCancel()
}

@Composable
private fun amountHeader(openTotal: Double, leftToPay: Int, items: List<BonPaymentLine>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            fmtChf(openTotal),
            color = Color.label,
            style = AppFont.system(36, FontWeight.Bold, rounded = true).monospacedDigit(),
        )
        Text(
            if (leftToPay > 0 && items.isEmpty()) "Offene Bestellung" else "Zu bezahlende Positionen",
            color = Color.secondaryLabel,
            style = AppFont.footnote,
        )
    }
}
