/*
 * Helpers for an orders list screen. They read and write Compose MutableState holders and choose
 * the arguments for LoginWebSocketService.loadOrders from a spinner flag, a show-all flag, a fixed
 * table number or the trimmed search text. openOrder and openCardOrder either send an unpaid order
 * to a resume callback or put an order into detailOrder. When the order is not among the filtered
 * service.orders, openCardOrder reloads and waits up to 8 seconds. openCardOrder's timeout
 * coroutine and reload share pendingCardOrderId, so a reload or a newer open changes what that
 * timeout compares against.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import ch.dranera.taporder.core.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each read/write helper in this group reads or assigns MutableState.value directly, with nothing
 * else done.
 */
private fun readText1(`$this$getValue`: MutableState<String>): String = `$this$getValue`.value

private fun readFlag4(`$this$getValue`: MutableState<Boolean>): Boolean = `$this$getValue`.value

private fun writeFlag5(`$this$setValue`: MutableState<Boolean>, value: Boolean) {
    `$this$setValue`.value = value
}

private fun readFlag7(`$this$getValue`: MutableState<Boolean>): Boolean = `$this$getValue`.value

private fun writeFlag8(`$this$setValue`: MutableState<Boolean>, value: Boolean) {
    `$this$setValue`.value = value
}

private fun readOrder10(`$this$getValue`: MutableState<ServerOrderModel?>): ServerOrderModel? =
    `$this$getValue`.value

private fun readTarget13(`$this$getValue`: MutableState<ReceiptTarget?>): ReceiptTarget? =
    `$this$getValue`.value

internal fun readInt16(`$this$getValue`: MutableState<Int?>): Int? = `$this$getValue`.value

private fun readFlag19(`$this$getValue`: MutableState<Boolean>): Boolean = `$this$getValue`.value

private fun writeFlag20(`$this$setValue`: MutableState<Boolean>, value: Boolean) {
    `$this$setValue`.value = value
}

private fun readText22(`$this$getValue`: MutableState<String?>): String? = `$this$getValue`.value

private fun readOrder25(`$this$getValue`: MutableState<ServerOrderModel?>): ServerOrderModel? =
    `$this$getValue`.value

private fun readFlag28(`$this$getValue`: MutableState<Boolean>): Boolean = `$this$getValue`.value

private fun writeFlag29(`$this$setValue`: MutableState<Boolean>, value: Boolean) {
    `$this$setValue`.value = value
}

private fun readInt31(`$this$getValue`: MutableState<Int?>): Int? = `$this$getValue`.value

private fun readInt34(`$this$getValue`: MutableState<Int?>): Int? = `$this$getValue`.value

private fun readInt37(`$this$getValue`: MutableState<Int?>): Int? = `$this$getValue`.value

private fun readText40(`$this$getValue`: MutableState<String?>): String? = `$this$getValue`.value

private fun readText43(`$this$getValue`: MutableState<String>): String = `$this$getValue`.value

private fun readText46(`$this$getValue`: MutableState<String>): String = `$this$getValue`.value

/**
 * Returns true only when the string is non-empty and every char passes Character.isDigit: "12" is
 * true, while "" and "12a" are false. isDigit also accepts non-ASCII Unicode digits.
 */
private fun isTableNumber(text: String): Boolean {
    if (text.isEmpty()) {
        return false
    }
    var index = 0
    while (index < text.length) {
        val ch = text[index]
        if (!Character.isDigit(ch)) {
            return false
        }
        index++
    }
    return true
}

private fun search(
    focusManager: FocusManager,
    service: LoginWebSocketService,
    limit: Int,
    loadAll: Boolean,
    searchText: MutableState<String>
) {
    // Trimming means "  7 " is treated as table 7.
    val text = readText1(searchText).trim()
    focusManager.clearFocus()
    // Empty text keeps the caller's loadAll choice. Digits-only text is sent as the table number.
    // Any other text sends no table and passes true as the third argument, so the text itself
    // never reaches the service.
    if (text.isEmpty()) {
        service.loadOrders(limit, null, loadAll)
    } else if (isTableNumber(text)) {
        service.loadOrders(limit, text)
    } else {
        service.loadOrders(limit, null, true)
    }
}

private fun reload(
    showLoadingSpinner: Boolean,
    service: LoginWebSocketService,
    limit: Int,
    showAllOrders: Boolean,
    staticTableNumber: String?,
    useTableFallback: Boolean,
    pendingCardOrderId: MutableState<Int?>,
    lastOpenTableOrderId: MutableState<Int?>,
    searchText: MutableState<String>,
    keepLastOpenTableOrder: Boolean = false
) {
    // Passing null here means a waiting openCardOrder timeout no longer finds its own id and stays
    // silent.
    writeInt38(pendingCardOrderId, null)
    if (!keepLastOpenTableOrder) {
        writeInt32(lastOpenTableOrderId, null)
    }
    // Checks run in a fixed order: spinner flag, then showAllOrders, then staticTableNumber, then
    // the search text. The first match returns.
    if (showLoadingSpinner) {
        service.loadOrders(limit, null, false, true)
        return
    }
    if (showAllOrders) {
        service.loadOrders(limit, null, true)
        return
    }
    if (staticTableNumber != null) {
        service.loadOrders(limit, staticTableNumber)
        return
    }
    val text = readText1(searchText).trim()
    val tableNumber = if (isTableNumber(text)) text else null
    // Free-text searches load all orders
    service.loadOrders(
        limit,
        tableNumber,
        tableNumber == null && text.isNotEmpty() || useTableFallback
    )
}

private fun closeDetail(
    persistence: kotlinx.coroutines.CoroutineScope,
    detailOrder: MutableState<ServerOrderModel?>,
    action: () -> Unit
) {
    // detailOrder is handed null at once. The action only runs 350 ms later on the persistence
    // scope, and not at all if that scope is cancelled first.
    writeOrder26(detailOrder, null)
    persistence.launch {
        delay(350L)
        action()
    }
}

private fun aktuelleFassung(
    service: LoginWebSocketService,
    model: ServerOrderModel
): ServerOrderModel = service.orders.find { it.id == model.id } ?: model

private fun sendReceiptToTerminal(
    persistence: CoroutineScope,
    isLoading: MutableState<Boolean>,
    receiptOrderId: MutableState<Int?>,
    receiptError: MutableState<String?>,
    orderId: Int,
    terminalSocket: BarRelaySocket
) {
    // Setting isLoading before launching blocks a second send while one is running, including
    // repeated calls before the coroutine starts.
    if (readFlag19(isLoading)) {
        return
    }
    writeFlag20(isLoading, true)
    persistence.launch {
        try {
            // The link is fetched inside the coroutine. Any Exception from the fetch or the send
            // ends in the catch, and the finally resets isLoading on both paths.
            val url = ReceiptLinkService.fetchLink(orderId)
            terminalSocket.sendReceipt(url)
            Haptics.success()
            writeInt17(receiptOrderId, orderId)
        } catch (error: Exception) {
            Haptics.warning()
            // Falls back to toString when the exception has no localized message.
            writeText23(receiptError, error.localizedMessage ?: error.toString())
        } finally {
            writeFlag20(isLoading, false)
        }
    }
}

private fun showReceipt(
    terminalSocket: BarRelaySocket?,
    persistence: CoroutineScope,
    isLoading: MutableState<Boolean>,
    receiptOrderId: MutableState<Int?>,
    receiptError: MutableState<String?>,
    receiptTarget: MutableState<ReceiptTarget?>,
    orderId: Int
) {
    // The terminal is used only when a socket exists and reports peerConnected. Otherwise a
    // ReceiptTarget for the order is stored instead.
    if (terminalSocket != null && terminalSocket.peerConnected) {
        sendReceiptToTerminal(
            persistence,
            isLoading,
            receiptOrderId,
            receiptError,
            orderId,
            terminalSocket
        )
    } else {
        writeTarget14(receiptTarget, ReceiptTarget(orderId))
    }
}

private fun hideTerminalReceipt(
    terminalSocket: BarRelaySocket?,
    receiptOrderId: MutableState<Int?>
) {
    // Does nothing when no receipt order id is recorded. When there is one, the id is handed null
    // and an empty string is sent to the terminal, if a socket was given.
    if (readInt16(receiptOrderId) != null) {
        writeInt17(receiptOrderId, null)
        terminalSocket?.sendReceipt("")
    }
}

private fun resumeOrHint(
    onResumeUnpaidOrder: ((ServerOrderModel) -> Unit)?,
    service: LoginWebSocketService,
    zahlungsHinweis: MutableState<String?>,
    order: ServerOrderModel
) {
    // The block check uses the latest service copy, but the callback receives the order as passed
    // in.
    val resumeHint = TablePaymentViewSupport
        .singleResumeBlockedHint(aktuelleFassung(service, order))
    if (resumeHint != null) {
        Haptics.warning()
        writeText44(zahlungsHinweis, resumeHint)
        return
    }
    onResumeUnpaidOrder?.invoke(order)
}

private fun openOrder(
    onResumeUnpaidOrder: ((ServerOrderModel) -> Unit)?,
    service: LoginWebSocketService,
    zahlungsHinweis: MutableState<String?>,
    detailOrder: MutableState<ServerOrderModel?>,
    order: ServerOrderModel
) {
    // An unpaid order goes to the resume path only when a callback exists. Otherwise it falls
    // through to the detail branch. Cancelled orders and ids of 0 or below do nothing.
    if (order.isUnpaid && onResumeUnpaidOrder != null) {
        Haptics.light()
        resumeOrHint(onResumeUnpaidOrder, service, zahlungsHinweis, order)
    } else if (!order.isCancelled && order.id > 0) {
        Haptics.light()
        writeOrder26(detailOrder, order)
    }
}

internal fun openCardOrder(
    queryText: String?,
    firstText: Boolean,
    service: LoginWebSocketService,
    persistence: kotlinx.coroutines.CoroutineScope,
    replaceCache: Boolean,
    limit: Int,
    showAllOrders: Boolean,
    staticTableNumber: String?,
    lastOpenTableOrderId: MutableState<Int?>,
    tableSearchText: MutableState<String>,
    searchText: MutableState<String>,
    pendingCardOrderId: MutableState<Int?>,
    detailOrder: MutableState<ServerOrderModel?>,
    cardOpenErrorText: MutableState<String?>,
    orderId: Int
) {
    // The id is recorded before any lookup, so the caller keeps it even when loading fails.
    writeInt32(lastOpenTableOrderId, orderId)
    // An explicit queryText wins. Otherwise firstText picks tableSearchText over searchText.
    val query = (queryText ?: if (firstText) readText46(tableSearchText) else readText1(searchText)).trim()
    val visibleOrders = service.orders
    // Only orders matching the current query count as cached. A known order that the filter hides
    // takes the reload path.
    val openedOrders = (if (query.isEmpty()) visibleOrders else visibleOrders.filter { order ->
        matches(order, query) })
    val cachedOrder = openedOrders.find { it.id == orderId }
    if (cachedOrder != null) {
        writeInt38(pendingCardOrderId, null)
        Haptics.light()
        writeOrder26(detailOrder, cachedOrder)
    } else if (service.connectionState != LoginWebSocketService.ConnectionState.Connected) {
        writeInt38(pendingCardOrderId, null)
        writeText41(
            cardOpenErrorText, "Keine Verbindung zum Server. Bestellung #" + orderId +
                " konnte nicht geladen werden."
        )
    } else {
        writeInt38(pendingCardOrderId, orderId)
        // Stop waiting for the order if it has not arrived after 8 seconds
        persistence.launch {
            delay(8000L)
            // The timeout fires only if pendingCardOrderId still holds this id. A reload or a
            // newer open with another id silences it.
            if (readInt37(pendingCardOrderId) == orderId) {
                writeInt38(pendingCardOrderId, null)
                writeText41(
                    cardOpenErrorText,
                    "Die Bestellungen konnten nicht neu geladen werden. " +
                        "Bitte die Verbindung prüfen und erneut aktualisieren."
                )
            }
        }
        // The choice follows reload's order of checks. The last branch passes an empty string for
        // searchText, then loads with true as the third argument.
        if (replaceCache) {
            service.loadOrders(limit, null, false, true)
        } else if (showAllOrders) {
            service.loadOrders(limit, null, true)
        } else if (staticTableNumber != null) {
            service.loadOrders(limit, staticTableNumber)
        } else {
            writeText2(searchText, "")
            service.loadOrders(limit, null, true)
        }
    }
}
