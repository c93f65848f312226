/*
 * Holds two kinds of helpers: one-argument setters that write a value into a Compose MutableState,
 * and composable functions that pass every parameter, in the same order, on to another composable.
 * Writing a MutableState's value lets Compose schedule recomposition of the composables that read
 * it. The wrappers add no logic, so a change to a target's parameter list must be copied here in
 * the same order.
 */
package ch.dranera.taporder

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Small state setters and wrappers that re-invoke the composables of this file with the same arguments.

private fun ordersListViewLambda2(state: MutableState<String>, value: String) {
    // The whole string is replaced; an empty string is stored like any other value.
    state.value = value
}

/**
 * The whole ServerOrderModel reference is swapped in, so readers see the new payload object.
 */
private fun ordersListViewLambda11(state: MutableState<ServerOrderModel>, payload: ServerOrderModel) {
    state.value = payload
}

/**
 * Null is stored as given, so passing null clears the target instead of being skipped.
 */
private fun ordersListViewLambda14(state: MutableState<ReceiptTarget?>, target: ReceiptTarget?) {
    state.value = target
}

/**
 * Unlike the other setters this one is internal, so it can be called from elsewhere in the module.
 */
internal fun ordersListViewLambda17(state: MutableState<Int?>, daysLoaded: Int?) {
    state.value = daysLoaded
}

private fun ordersListViewLambda23(state: MutableState<String>, value: String) {
    state.value = value
}

private fun ordersListViewLambda26(state: MutableState<ServerOrderModel>, payload: ServerOrderModel) {
    state.value = payload
}

/**
 * This setter and the two after it have the same body; each writes only to the state it is handed.
 */
private fun ordersListViewLambda32(state: MutableState<Int?>, day: Int?) {
    state.value = day
}

private fun ordersListViewLambda35(state: MutableState<Int?>, day: Int?) {
    state.value = day
}

private fun ordersListViewLambda38(state: MutableState<Int?>, day: Int?) {
    state.value = day
}

private fun ordersListViewLambda41(state: MutableState<String>, value: String) {
    state.value = value
}

private fun ordersListViewLambda44(state: MutableState<String>, value: String) {
    state.value = value
}

private fun ordersListViewLambda47(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
internal fun orderRowLambda6(
    row: ServerOrderModel,
    fulfillmentMode: Boolean,
    selected: Boolean,
    compactMetaLine: String,
    cardHighlight: Boolean,
    onToggle: () -> Unit,
    onLongPress: () -> Unit,
) {
    // Arguments go by position, so their order must match OrderRow's parameters; swapping the two
    // Booleans or the two lambdas would still compile but pass the wrong values.
    OrderRow(row, fulfillmentMode, selected, compactMetaLine, cardHighlight, onToggle, onLongPress)
}

@Composable
internal fun ordersListViewLambda70(
    selectedDay: Int,
    isBackendLoading: Boolean,
    backendOrdersScopeHint: String,
    canOrderLookupSearch: Boolean,
    allowOrderMutations: Boolean,
    focusedDayIndex: Int?,
    dayLabel: String,
    onRefresh: () -> Unit,
    onFocusedRowIndexChange: (Int?) -> Unit,
    onReceiptTargetChange: (ReceiptTarget?) -> Unit,
    lookupActive: Boolean,
    terminalConnectionName: String,
    socketService: BarRelaySocket,
    lookupQuery: String,
    lookupHighlight: Boolean,
) {
    // Fifteen arguments go by position, and several share a type (Booleans, Strings, callbacks),
    // so a reordered target would still compile.
    OrdersListView(
        selectedDay,
        isBackendLoading,
        backendOrdersScopeHint,
        canOrderLookupSearch,
        allowOrderMutations,
        focusedDayIndex,
        dayLabel,
        onRefresh,
        onFocusedRowIndexChange,
        onReceiptTargetChange,
        lookupActive,
        terminalConnectionName,
        socketService,
        lookupQuery,
        lookupHighlight,
    )
}

@Composable
internal fun ordersSwipeActionCellLambda3(
    action: OrdersSwipeAction,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The modifier is passed on as is, so any size or padding comes from the caller.
    OrdersSwipeActionCell(action, modifier, onClick)
}

@Composable
internal fun ordersSwipeActionRowLambda5(
    rowKey: String,
    offsetState: MutableState<Float>,
    startToEndActions: List<OrdersSwipeAction>,
    endToStartActions: List<OrdersSwipeAction>,
    containerColor: Color,
    onSettled: () -> Unit,
    content: @Composable () -> Unit,
) {
    // offsetState is passed as the state object itself, so a write to its Float inside the row is
    // seen by every reader of that state.
    OrdersSwipeActionRow(rowKey, offsetState, startToEndActions, endToStartActions, containerColor, onSettled, content)
}

@Composable
internal fun cardLookupBarLambda1(onClose: () -> Unit) {
    cardLookupBar(onClose)
}

@Suppress("TestFunctionName")
@Composable
internal fun contentLambda7(
    service: LoginWebSocketService,
    orders: List<ServerOrderModel>,
    dayPicker: String,
    listState: LazyListState,
    focusedDayIndex: Int?,
    onSelectDay: (String) -> Unit,
    onRefresh: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    onLoadMore: () -> Unit,
    onDeleteOrder: (ServerOrderModel) -> Unit,
    onUngroupOrder: (ServerOrderModel) -> Unit,
    onAbortOrder: (ServerOrderModel) -> Unit,
    lookupQuery: String,
    lookupHighlight: Boolean,
    allowOrderMutations: Boolean,
) {
    // isLoading is passed as a MutableState rather than a Boolean, so the callee can both read and
    // set it.
    content(
        service,
        orders,
        dayPicker,
        listState,
        focusedDayIndex,
        onSelectDay,
        onRefresh,
        isLoading,
        onLoadMore,
        onDeleteOrder,
        onUngroupOrder,
        onAbortOrder,
        lookupQuery,
        lookupHighlight,
        allowOrderMutations,
    )
}

@Composable
internal fun statusBadgeLambda0(order: ServerOrderModel) {
    statusBadge(order)
}

@Composable
internal fun terminalReceiptCardLambda1(visible: Boolean, correlationId: Int?, onDismiss: () -> Unit) {
    // A null correlationId is passed on as is.
    terminalReceiptCard(visible, correlationId, onDismiss)
}
