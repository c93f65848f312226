/*
 * Holds the Compose state for refunding deposits to a card: a card lookup yields orders, one order
 * is selected, per-type quantities are chosen, and a refund is sent. The derived properties
 * recompute on every read from the service's lookup state, the selected order id and the qty map,
 * so lines, totals and the refund gate stay consistent. startLookup clears everything before
 * reading a card, select prefills quantities within the order's cap, and refund sends the chosen
 * lines and writes the outcome into phase. clientRef ties each response to the request that
 * produced it.
 */
package ch.dranera.taporder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.dranera.taporder.core.Haptics

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DepositCardRefundState(
    val service: StripeTapToPayService,
    val loginWebSocketService: LoginWebSocketService
) {
    var readCard by mutableStateOf<CardLookupResult?>(null)
    var selectedOrderId by mutableStateOf<Int?>(null)
    var qty by mutableStateOf<Map<Int, Int>>(emptyMap())
    /**
     * Sent with each refund and compared when the response arrives. It is renewed on a new lookup,
     * on a change of order and after a definite failure.
     */
    var clientRef by mutableStateOf(UUID.randomUUID().toString())
    var phase by mutableStateOf<DepositCardRefundPhase>(DepositCardRefundPhase.Lookup)

    val isReading: Boolean get() = service.cardLookupState is CardLookupState.Reading
    val isUncertainFailure: Boolean
        get() = (phase as? DepositCardRefundPhase.Failed)?.let { !DepositCardRefundCodes.isDefinite(it.code) } ?: false
    /**
     * Covers both the reading and searching steps, so a second lookup cannot start while either is
     * running.
     */
    val isBusy: Boolean
        get() = service.cardLookupState is CardLookupState.Reading ||
                service.cardLookupState is CardLookupState.Searching

    /**
     * Newest first by paidAt, falling back to createdAt. Orders with neither date sort last.
     */
    val refundableOrders: List<CardLookupOrder>
        get() = (service.cardLookupState as? CardLookupState.Result)?.orders.orEmpty()
            .filter { it.isDepositRefundable() }
            .sortedByDescending { (it.paidAt ?: it.createdAt)?.time ?: Long.MIN_VALUE }

    val selectedOrder: CardLookupOrder?
        get() = selectedOrderId?.let { id -> refundableOrders.firstOrNull { it.id == id } }

    val refundLines: List<DepositCardRefundLine>
        get() = selectedOrder?.let { order -> linesFor(order) } ?: emptyList()

    val selectedLines: List<DepositReturnLine>
        get() = refundLines.mapNotNull { line ->
            val quantity = qty[line.typeId] ?: 0
            if (quantity > 0) DepositReturnLine(line.typeId, quantity) else null
        }

    val selectedAmount: Double
        get() = refundLines.sumOf { line -> (qty[line.typeId] ?: 0).toDouble() * line.unitAmount }

    val cap: Double
        get() = selectedOrder?.depositRefundCap ?: 0.0

    /**
     * Lets the amount exceed the cap by up to 0.004, and treats amounts of 0.004 or less as zero.
     */
    val canRefund: Boolean
        get() = selectedOrder != null &&
                selectedLines.isNotEmpty() &&
                selectedAmount > 0.004 &&
                selectedAmount <= cap + 0.004

    fun startLookup(scope: CoroutineScope) {
        if (isBusy) return
        readCard = null
        selectedOrderId = null
        qty = emptyMap()
        // A new clientRef makes any refund still in flight drop its result.
        clientRef = UUID.randomUUID().toString()
        phase = DepositCardRefundPhase.Lookup
        Haptics.light()
        scope.launch {
            readCard = service.lookupCard()
        }
    }

    fun select(order: CardLookupOrder) {
        // Reselecting the same order keeps the reference, so an earlier request and its retry
        // share it.
        if (selectedOrderId != order.id) clientRef = UUID.randomUUID().toString()
        selectedOrderId = order.id
        // Prefill quantities line by line until the refund cap is used up
        val initial = mutableMapOf<Int, Int>()
        var allocated = 0.0
        linesFor(order).forEach { line ->
            if (line.unitAmount <= 0.004) return@forEach
            // The 0.0001 nudge keeps a quotient that lands just under a whole number from
            // truncating one short. Example: cap 5.0 with a 2.0 line and openQty 3 gives 2 (4.0
            // allocated). A following 1.0 line then gets 1.
            val affordable = ((order.depositRefundCap - allocated) / line.unitAmount + 0.0001).toInt()
            val count = maxOf(0, minOf(line.openQty, affordable))
            if (count > 0) {
                initial[line.typeId] = count
                allocated += count.toDouble() * line.unitAmount
            }
        }
        qty = initial
    }

    fun setQty(line: DepositCardRefundLine, value: Int) {
        // Clamps to 0..min(openQty, 999). For example, openQty 5 and value 7 give 5.
        val next = maxOf(0, minOf(line.openQty, minOf(999, value)))
        // Returns before writing, so an unchanged value causes no state write and no haptic.
        if (next == (qty[line.typeId] ?: 0)) return
        qty = qty + (line.typeId to next)
        Haptics.selection()
    }

    /**
     * Tries three sources in order: the server's deposit lines with open quantity, then the
     * locally known order's items, then the menu's deposit types.
     */
    fun linesFor(order: CardLookupOrder): List<DepositCardRefundLine> {
        if (order.depositLines.isNotEmpty()) {
            return order.depositLines
                .filter { it.openQty > 0 }
                .map { DepositCardRefundLine(it.typeId, it.name, it.unitAmount, it.openQty) }
        }

        loginWebSocketService.orders.find { it.id == order.id }?.let { localOrder ->
            val quantities = mutableMapOf<Int, Int>()
            val amounts = mutableMapOf<Int, Double>()
            val names = mutableMapOf<Int, String>()
            val order_ids = mutableListOf<Int>()
            localOrder.items.forEach { item ->
                if (item.depositQuantity <= 0) return@forEach
                // Items without a deposit type are grouped under type 0. Types keep first-seen
                // order, the last unit amount wins, and the first non-empty name is used.
                val type_id = item.depositTypeId ?: 0
                if (quantities[type_id] == null) order_ids.add(type_id)
                quantities[type_id] = (quantities[type_id] ?: 0) + item.depositQuantity
                amounts[type_id] = item.depositUnitAmount
                item.depositName?.takeIf { it.isNotEmpty() }?.let { name ->
                    if (names[type_id] == null) names[type_id] = name
                }
            }
            val local = order_ids.map { type_id ->
                DepositCardRefundLine(
                    typeId = type_id,
                    name = names[type_id] ?: "Geschirr",
                    unitAmount = amounts[type_id] ?: 0.0,
                    openQty = quantities[type_id] ?: 0
                )
            }
            if (local.isNotEmpty()) return local
        }

        return loginWebSocketService.menuData?.depositTypes.orEmpty()
            .filter { it.amount > 0.004 }
            .mapNotNull { type ->
                val count = ((order.depositOpen / type.amount + 0.0001).toInt()).coerceAtLeast(0)
                if (count > 0) DepositCardRefundLine(type.id, type.name, type.amount, count) else null
            }
    }

    fun refund(
        scope: CoroutineScope,
        onCompleted: ((DepositRefundOutcome) -> Unit)?
    ) {
        val order = selectedOrder ?: return
        if (!canRefund) return
        // Lines and the reference are captured before launching, so later edits don't change the
        // request that was sent.
        val lines = selectedLines
        val ref = clientRef
        Haptics.medium()
        phase = DepositCardRefundPhase.Refunding
        scope.launch {
            val outcome = service.refundDeposit(order.id, lines, ref)
            // Ignore the result if a newer request has replaced this one
            if (clientRef != ref) return@launch
            when (outcome) {
                is DepositRefundOutcome.Success -> {
                    Haptics.success()
                    phase = DepositCardRefundPhase.Done(outcome.amount, outcome.status)
                    onCompleted?.invoke(outcome)
                }
                is DepositRefundOutcome.NoPaymentReference -> {
                    Haptics.warning()
                    phase = DepositCardRefundPhase.NoReference(outcome.message)
                }
                is DepositRefundOutcome.Failed -> {
                    Haptics.error()
                    // Only definite failures get a new reference. An uncertain one keeps it, so a
                    // retry reuses the same clientRef.
                    if (DepositCardRefundCodes.isDefinite(outcome.code)) {
                        clientRef = UUID.randomUUID().toString()
                    }
                    phase = DepositCardRefundPhase.Failed(outcome.code, outcome.message)
                }
            }
        }
    }
}
