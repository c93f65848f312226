package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ch.dranera.taporder.core.Haptics
import kotlinx.coroutines.launch

/**
 * Clears the sheet flag, pending number and label at once, so the UI shows the closed state before
 * closeOrders runs in the coroutine.
 */
private fun resetAndCloseOrders(
    scope: kotlinx.coroutines.CoroutineScope,
    ordersOpen: MutableState<Boolean>,
    nextOrderNumber: MutableState<Int?>,
    nextOrderLabel: MutableState<String?>,
    selectedTable: MutableState<String>
) {
    setOrdersOpen(ordersOpen, false)
    setSelectedNumber(nextOrderNumber, null)
    setSelectedLabel(nextOrderLabel, null)
    scope.launch { closeOrders(selectedTable) }
}

private fun editOrderSelected(
    scope: kotlinx.coroutines.CoroutineScope,
    ordersOpen: MutableState<Boolean>,
    service: LoginWebSocketService,
    isOrderBusy: MutableState<Boolean>,
    editingOrder: MutableState<ServerOrderModel?>,
    orderError: MutableState<String?>,
    order: ServerOrderModel
) {
    // The sheet closes before loading starts; loadOrderForEditing reports progress and failure
    // through isOrderBusy and orderError instead of a return value.
    setOrdersOpen(ordersOpen, false)
    scope.launch { loadOrderForEditing(order, service, isOrderBusy, editingOrder, orderError) }
}

private fun removeOrderSelected(
    scope: kotlinx.coroutines.CoroutineScope,
    ordersOpen: MutableState<Boolean>,
    isOrderBusy: MutableState<Boolean>,
    order: ServerOrderModel
) {
    // Same order as editing: close first, then delete in the coroutine while isOrderBusy tracks
    // the call.
    setOrdersOpen(ordersOpen, false)
    scope.launch { deleteOrder(order, isOrderBusy) }
}

@Composable
private fun orderEditSheet(barId: Int, editingOrder: MutableState<ServerOrderModel?>, order: ServerOrderModel) {
    BackHandler(enabled = false) { setEditingOrder(editingOrder, null) }
    // Both callbacks clear editingOrder, so either path ends editing.
    EditOrderView(barId, order, { setEditingOrder(editingOrder, null) }) { setEditingOrder(editingOrder, null) }
}

@Composable
private fun stockSheet(barId: Int, stockOpen: MutableState<Boolean>) {
    BackHandler(enabled = false) { setStockOpen(stockOpen, false) }
    StockView(barId, { setStockOpen(stockOpen, false) }, false)
}

@Composable
private fun openTablesSheet(barId: Int, socket: BarRelaySocket, scope: kotlinx.coroutines.CoroutineScope, tableSelectorOpen: MutableState<Boolean>, isOrderBusy: MutableState<Boolean>, editingOrder: MutableState<ServerOrderModel?>, search: MutableState<String>) {
    // Free and open tables start coroutine work, but an arbitrary number only fills search, which
    // dishwareSheet then prefers as its table label.
    OpenTablesView(
        barId,
        socket,
        onSelectFreeTable = {
            setTableSelectorOpen(tableSelectorOpen, false)
            scope.launch { openTable(isOrderBusy) }
        },
        onSelectOpenTable = { order ->
            setTableSelectorOpen(tableSelectorOpen, false)
            scope.launch { openOrder(order, editingOrder) }
        },
        onSelectArbitraryTable = { arbitraryNumber ->
            setTableSelectorOpen(tableSelectorOpen, false)
            setSearch(search, arbitraryNumber)
            Haptics.light()
        }
    )
}

@Composable
private fun dishwareSheet(search: MutableState<String>, service: LoginWebSocketService, barId: Int, checkoutOpen: MutableState<Boolean>, selectedTable: MutableState<String>) {
    BackHandler(enabled = false) { setCheckoutOpen(checkoutOpen, false) }
    val items = service.menuData?.dishware ?: emptyList()
    // The typed search wins; otherwise the currently selected table is used
    val tableLabel = currentSearch(search).trim().ifEmpty { fallbackTableLabel(selectedTable) }
    // Because of the trim, a search of "  12 " gives "12" and a blank search falls back to
    // selectedTable. onSubmit stores its own table as selectedTable before submitting, and
    // employeeId is null when neither user is set.
    DishwareOrderView(
        items = items,
        tableLabel = tableLabel,
        onClose = { setCheckoutOpen(checkoutOpen, false) },
        onSubmit = { table, lines, euros ->
            setSelectedTable(selectedTable, table)
            // Prefer the active user's employee id, fall back to the scanned user's
            val employeeId = service.activeUser?.employeeId ?: service.scannedUser?.employeeId
            service.submitOrder(
                barId,
                employeeId,
                table,
                euros,
                lines,
                notes = "Geschirr",
                notifyStations = true
            )
            setCheckoutOpen(checkoutOpen, false)
            Haptics.success()
        }
    )
}

@Composable
private fun depositSheet(isEmployeeMode: Boolean, socket: BarRelaySocket, depositOpen: MutableState<Boolean>) {
    BackHandler(enabled = false) { setDepositOpen(depositOpen, false) }
    DepositReturnView(isEmployeeMode, socket) { setDepositOpen(depositOpen, false) }
}

@Composable
private fun walletSheet(isEmployeeMode: Boolean, walletOpen: MutableState<Boolean>) {
    WalletView(isEmployeeMode = isEmployeeMode) { setWalletOpen(walletOpen, false) }
}
