/*
 * Waits 350 ms, then passes every argument on to openCardOrder with orderId moved from first to
 * last, reading or writing none of the states itself.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun openCardOrderAfterDelay(
    orderId: Int,
    externalFilter: String?,
    usesLocalFilter: Boolean,
    loginWebSocketService: LoginWebSocketService,
    scope: CoroutineScope,
    pickupOnly: Boolean,
    eventId: Int,
    standMode: Boolean,
    fixedTableId: String?,
    highlightedOrderId: MutableState<Int?>,
    localFilter: MutableState<String>,
    searchTable: MutableState<String>,
    pendingCardOrderId: MutableState<Int?>,
    detailOrder: MutableState<ServerOrderModel?>,
    cardLookupMissMessage: MutableState<String?>,
) {
    // This suspends without blocking, so if the calling coroutine is cancelled during the wait,
    // openCardOrder is never reached.
    delay(350)
    // The arguments are positional, and several share a type, so a reordered signature could
    // compile while silently swapping values.
    openCardOrder(
        externalFilter,
        usesLocalFilter,
        loginWebSocketService,
        scope,
        pickupOnly,
        eventId,
        standMode,
        fixedTableId,
        highlightedOrderId,
        localFilter,
        searchTable,
        pendingCardOrderId,
        detailOrder,
        cardLookupMissMessage,
        orderId,
    )
}
