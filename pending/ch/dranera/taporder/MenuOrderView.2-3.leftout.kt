/*
 * Wires sheet and cover slots of the order screen to their views and to follow-up work. The caller
 * owns every flag and selection and passes them in as MutableState. The composables here hand that
 * state to a child view and reset it in the child's close or select callbacks. The plain helpers
 * first change the state synchronously and only then launch a suspend action in the given
 * CoroutineScope. Because of that order, any reader of the same state already sees the sheet
 * closed or the selection cleared before the launched work starts.
 */
package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import ch.dranera.taporder.core.AppAnimations
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.AppOrientationLock
import ch.dranera.taporder.core.AppSheet
import ch.dranera.taporder.core.AppSheetItem
import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.FullScreenCoverItem
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.OrientationMask
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.isPhoneDevice
import ch.dranera.taporder.core.rememberAppStorageString
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Left-out copy: private sheet/cover helpers of MenuOrderView.2 and .3 from another version of the
// screen (states resumeTarget, selectedMenuItems, editingOrder ... that MenuOrderView does not have);
// none is called. MenuOrderView.kt writes its covers from its own states.
// ── from MenuOrderView.2 ──
private fun resetAndCloseOrders(
    scope: kotlinx.coroutines.CoroutineScope,
    ordersOpen: MutableState<Boolean>,
    nextOrderNumber: MutableState<Int?>,
    nextOrderLabel: MutableState<String?>,
    selectedTable: MutableState<String>
) {
    // These three resets happen on the calling thread before the launch below, so closeOrders
    // never runs while ordersOpen is still true.
    ordersOpen.value = false
    nextOrderNumber.value = null
    nextOrderLabel.value = null
    // The launched closeOrders gets only selectedTable, so the order number and label are already
    // null by the time it runs.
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
    // The sheet flag is cleared first; loadOrderForEditing then runs later in the scope and
    // receives the same isOrderBusy, editingOrder and orderError states to report into.
    ordersOpen.value = false
    scope.launch { loadOrderForEditing(order, service, isOrderBusy, editingOrder, orderError) }
}

private fun removeOrderSelected(
    scope: kotlinx.coroutines.CoroutineScope,
    ordersOpen: MutableState<Boolean>,
    isOrderBusy: MutableState<Boolean>,
    order: ServerOrderModel
) {
    // As in editOrderSelected: hide the sheet at once, then start deleteOrder asynchronously with
    // the shared busy flag.
    ordersOpen.value = false
    scope.launch { deleteOrder(order, isOrderBusy) }
}

@Composable
private fun orderEditSheet(barId: Int, editingOrder: MutableState<ServerOrderModel?>, order: ServerOrderModel) {
    // The handler is registered with enabled = false, so androidx does not dispatch a hardware
    // back to it and the press goes to other enabled handlers; the lambda only runs if that flag
    // changes.
    BackHandler(enabled = false) { editingOrder.value = null }
    // Both callbacks passed to EditOrderView do the same thing, clearing editingOrder, so either
    // path closes the sheet.
    EditOrderView(barId, order, { editingOrder.value = null }) { editingOrder.value = null }
}

@Composable
private fun stockSheet(barId: Int, stockOpen: MutableState<Boolean>) {
    // Disabled like the other sheet handlers here, so this lambda is not what closes the stock
    // sheet on back.
    BackHandler(enabled = false) { stockOpen.value = false }
    // The only way this composable clears stockOpen is through the close callback it passes to
    // StockView.
    StockView(barId, { stockOpen.value = false }, false)
}

@Composable
private fun openTablesSheet(barId: Int, socket: BarRelaySocket, scope: kotlinx.coroutines.CoroutineScope, tableSelectorOpen: MutableState<Boolean>, isOrderBusy: MutableState<Boolean>, editingOrder: MutableState<ServerOrderModel?>, search: MutableState<String>) {
    // Every selection callback hides the table selector before doing anything else. A free table
    // launches openTable with the busy flag. An open table launches openOrder with editingOrder.
    // An arbitrary number is written straight into search with a light haptic and launches
    // nothing.
    OpenTablesView(
        barId,
        socket,
        onSelectFreeTable = {
            tableSelectorOpen.value = false
            scope.launch { openTable(isOrderBusy) }
        },
        onSelectOpenTable = { order ->
            tableSelectorOpen.value = false
            scope.launch { openOrder(order, editingOrder) }
        },
        onSelectArbitraryTable = { arbitraryNumber ->
            tableSelectorOpen.value = false
            search.value = arbitraryNumber
            Haptics.light()
        }
    )
}

@Composable
private fun dishwareSheet(search: MutableState<String>, service: LoginWebSocketService, barId: Int, checkoutOpen: MutableState<Boolean>, selectedTable: MutableState<String>) {
    // Disabled handler; the sheet closes through onClose or after a submit below.
    BackHandler(enabled = false) { checkoutOpen.value = false }
    // An empty list is used when menuData is null or when its dishware is null.
    val items = service.menuData?.dishware ?: emptyList()
    // The typed search wins; otherwise the currently selected table is used
    val tableLabel = currentSearch(search).trim().ifEmpty { fallbackTableLabel(selectedTable) }
    // Example: a search of " 12 " gives the label "12". A blank search falls back to the selected
    // table. In onSubmit, the selected table is set before submitOrder, and the sheet closes and
    // the success haptic fires only after submitOrder returns.
    DishwareOrderView(
        items = items,
        tableLabel = tableLabel,
        onClose = { checkoutOpen.value = false },
        onSubmit = { table, lines, euros ->
            selectedTable.value = table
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
            checkoutOpen.value = false
            Haptics.success()
        }
    )
}

@Composable
private fun depositSheet(isEmployeeMode: Boolean, socket: BarRelaySocket, depositOpen: MutableState<Boolean>) {
    // Disabled handler, same pattern as the other sheets.
    BackHandler(enabled = false) { depositOpen.value = false }
    // The trailing lambda is the view's close callback and is the only thing that resets
    // depositOpen.
    DepositReturnView(isEmployeeMode, socket) { depositOpen.value = false }
}

@Composable
private fun walletSheet(isEmployeeMode: Boolean, walletOpen: MutableState<Boolean>) {
    // No BackHandler is registered here, so a hardware back reaches whatever other handler is
    // enabled.
    WalletView(isEmployeeMode = isEmployeeMode) { walletOpen.value = false }
}

// ── from MenuOrderView.3 ──
/**
 * Der Bezahl-Inhalt fuer das PaymentView-Overlay einer offenen Bestellung.
 *
 * Abbrechen beendet die Wiederaufnahme; meldet die PaymentView, dass die
 * fruehere Bestellung abgeschlossen ist, wird die Wiederaufnahme ebenfalls
 * beendet und eine Statusmeldung gesetzt.
 */
@Composable
private fun paymentContent(
    barId: Int,
    socket: BarRelaySocket,
    selectedMenuItems: MutableState<List<CartLine>>,
    resumeTarget: MutableState<ServerOrderModel?>,
    statusMsg: MutableState<String>,
    order: ServerOrderModel,
) {
    // Hardware-Back im Bezahlen-Overlay wird abgefangen und bewirkt nichts.
    BackHandler {}
    // Key pro Bestellung: der Zahlungs-Zustand darf nie von einer alten
    // Bestellung auf eine neue uebertragen werden.
    key(order.id) {
        // Example: a tableId of " 7 " is passed as "7", and a null tableId as "". The two values
        // handed to onResumed are ignored. Both cancel and completion end the resume through
        // endResume, but only completion sets a status message.
        PaymentView(
            barId = barId,
            tableId = order.tableId?.trim().orEmpty(),
            tableDisplay = tableDisplayFor(order.tableId),
            cart = selectedMenuItems.value,
            orderId = order.id,
            order = order,
            onCancel = { endResume(resumeTarget, selectedMenuItems) },
            onResumed = { _, _ ->
                endResume(resumeTarget, selectedMenuItems)
                statusMsg.value =
                    "Die frühere Bestellung wurde abgeschlossen."
            },
            screen = socket,
        )
    }
}

/**
 * Die Nachrichten-Ansicht fuer den Sheet-Slot. Hardware-Back schliesst sie
 * wie die Schliessen-Taste.
 */
@Composable
private fun messagesContent(
    barId: Int,
    showMessages: MutableState<Boolean>,
) {
    // Unlike the disabled handlers above, this one is enabled, so back presses are consumed here
    // while the view is composed.
    BackHandler { showMessages.value = false }
    MessagesView(
        barId,
        onClose = { showMessages.value = false },
    )
}

/**
 * Der Zubereitungszeiten-Inhalt fuer den Sheet-Slot. Hardware-Back schliesst
 * ihn wie die Schliessen-Taste; Aktualisieren laedt die Statistik neu.
 */
@Composable
private fun prepTimesContent(
    scope: CoroutineScope,
    loginWebSocketService: LoginWebSocketService,
    barId: Int,
    prepTimesVisible: MutableState<Boolean>,
    prepTimesCacheToken: MutableState<Boolean>,
) {
    // A single lambda serves both BackHandler and onClose, so a back press and the close button
    // run the same close-and-cleanup sequence.
    val close = { closePrepTimes(scope, prepTimesVisible, prepTimesCacheToken) }
    BackHandler { close() }
    // onRefresh calls loadItemPrepStats directly inside the callback, without launching it in
    // scope.
    PrepTimesView(
        menuData = loginWebSocketService.menuData,
        itemPrepStats = loginWebSocketService.itemPrepStats,
        onClose = close,
        onRefresh = { loadItemPrepStats(loginWebSocketService, barId) },
    )
}

/**
 * Schliesst die Zubereitungszeiten-Ansicht und startet danach die
 * Folgeaktion im Composition-Scope.
 */
private fun closePrepTimes(
    scope: CoroutineScope,
    prepTimesVisible: MutableState<Boolean>,
    prepTimesCacheToken: MutableState<Boolean>,
) {
    // Visibility drops first; prepTimesCacheCleanup starts afterwards in the scope with the cache
    // token.
    prepTimesVisible.value = false
    scope.launch { prepTimesCacheCleanup(prepTimesCacheToken) }
}


/**
 * Offline-Synchronisierungs-Bericht; Schliessen leert den Bericht im Service.
 */
@Composable
private fun offlineSyncContent(loginWebSocketService: LoginWebSocketService) {
    // No BackHandler is registered, so this content can be left through onClose only, unless
    // another handler elsewhere takes the back press.
    OfflineSyncReportView(
        report = loginWebSocketService.offlineSyncReport,
        onClose = { loginWebSocketService.clearOfflineSyncReport() },
    )
}

/**
 * Der Artikel-Detail-Inhalt fuer den Sheet-Slot. Schliessen setzt den
 * gewaehlten Artikel und die gewaehlte Anzahl zurueck.
 */
@Composable
private fun menuItemDetailContent(
    loginWebSocketService: LoginWebSocketService,
    selectedMenuItemCount: MutableState<Int?>,
    menuItemDetail: MutableState<MenuItemModel?>,
    item: MenuItemModel,
) {
    // stat is the entry for the item's own id and is null when the map has none. The whole map is
    // passed as well so the view can look up each variant's stats by its own id. Closing clears
    // both the detail item and the count.
    MenuItemDetailView(
        item = item,
        stat = loginWebSocketService.itemPrepStats[item.itemId],
        itemPrepStats = loginWebSocketService.itemPrepStats,
        selectedCount = selectedMenuItemCount.value,
        onClose = {
            menuItemDetail.value = null
            selectedMenuItemCount.value = null
        },
    )
}

/** Startet die Aktualisierung der Bestellansicht im Composition-Scope. */
private fun refreshOrders(
    scope: CoroutineScope,
    refreshState: MutableState<Boolean>,
) {
    // Returns right away; ordersRefreshAction runs later in the scope with the refresh state.
    scope.launch { ordersRefreshAction(refreshState) }
}

/** Setzt den Bezahlt-Zustand im Service zurueck und startet danach die Folgeaktion. */
private fun resetMarkPaidAndRefresh(
    loginWebSocketService: LoginWebSocketService,
    scope: CoroutineScope,
    markPaidSuccess: MutableState<Boolean?>,
) {
    // The service state is reset synchronously, so markPaidAction always starts after the reset.
    resetMarkPaidState(loginWebSocketService)
    scope.launch { markPaidAction(markPaidSuccess) }
}

// Uncalled helpers of MenuOrderViewKt.2 (the screen uses addVariantAndClose/addMultiVariantAndClose).
// Variant-picker selection callback: closes the picker and handles the chosen variant id.
private fun applyVariantSelection(
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    variantPicker: MutableState<MenuItemModel?>,
    tapBlocker: MutableState<Boolean>,
    scope: CoroutineScope,
    parent: MenuItemModel?,
): (MenuItemModel) -> Unit = { selected ->
    val targetId = selected.itemId
    variantPicker.value = null
    armVariantTapBlocker(scope, tapBlocker)
    scope.launch {
        // parent is the value captured when the callback was built, not when the variant is
        // tapped; targetId was read before the picker was cleared.
        variantSelected(parent, targetId, cart, selectedId)
    }
}

/**
 * Returns a callback; every invocation launches a new coroutine, so repeated taps start
 * markUnreadQuestions several times.
 */
private fun clearUnreadQuestions(scope: CoroutineScope, unread: MutableState<Boolean>): () -> Unit = {
    scope.launch {
        // Runs in the caller's scope and is cancelled with it.
        markUnreadQuestions(unread)
    }
}

/**
 * Same shape as clearUnreadQuestions: the callback launches markQuestionsSeen each time it is
 * invoked.
 */
private fun dismissQuestions(scope: CoroutineScope, dismiss: MutableState<Boolean>): () -> Unit = {
    scope.launch {
        // The dismiss state is handed on unchanged; this helper itself writes nothing.
        markQuestionsSeen(dismiss)
    }
}
