package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        // tableId is trimmed, and a null id becomes an empty string. tableDisplay, however,
        // receives the raw untrimmed value.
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
    // A single lambda serves both Hardware-Back and the close button, so both paths hide the view
    // and launch the same cleanup.
    val close = { closePrepTimes(scope, prepTimesVisible, prepTimesCacheToken) }
    BackHandler { close() }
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
    // Visibility is cleared synchronously, so the view closes right away; the cache cleanup runs
    // afterwards in a coroutine and does not delay closing.
    prepTimesVisible.value = false
    scope.launch { prepTimesCacheCleanup(prepTimesCacheToken) }
}

/**
 * Verbindungs-Banner: rote Zeile, solange keine Verbindung besteht, bzw.
 * orange Zeile, solange Offline-Bestellungen in der Warteschlange liegen.
 * Bei Verbindung ohne wartende Bestellungen wird nichts angezeigt.
 */
@Composable
fun MenuOrderConnectionBanner(loginWebSocketService: LoginWebSocketService) {
    val connected = loginWebSocketService.connectionState ==
        LoginWebSocketService.ConnectionState.Connected
    val hasPending = loginWebSocketService.pendingOfflineCount > 0
    // The banner appears when the connection is down, when offline orders are waiting, or both. A
    // count of zero or below counts as nothing waiting.
    if (!connected || hasPending) {
        // Disconnection takes precedence: red at 85 percent alpha whenever disconnected, even with
        // orders waiting. Orange appears only when connected with pending orders.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (connected) Color.systemOrange else Color.systemRed.copy(alpha = 0.85f))
                .padding(horizontal = 14.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon follows the same precedence as the colour, with the tray while connected
            // and the wifi warning while disconnected.
            SymbolIcon(
                if (connected) "tray.full" else "wifi.exclamationmark",
                size = 17.dp,
                tint = Color.White,
            )
            // At most two lines with an ellipsis, so a long text cannot grow the banner's height
            // without limit.
            Text(
                menuOrderBannerText(loginWebSocketService),
                style = AppFont.footnote,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The weighted spacer takes whatever width is left, so icon and text stay at the start
            // of the full-width row.
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Offline-Synchronisierungs-Bericht; Schliessen leert den Bericht im Service.
 */
@Composable
private fun offlineSyncContent(loginWebSocketService: LoginWebSocketService) {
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
    // launch returns at once; the refresh runs asynchronously in the given scope.
    scope.launch { ordersRefreshAction(refreshState) }
}

/** Setzt den Bezahlt-Zustand im Service zurueck und startet danach die Folgeaktion. */
private fun resetMarkPaidAndRefresh(
    loginWebSocketService: LoginWebSocketService,
    scope: CoroutineScope,
    markPaidSuccess: MutableState<Boolean?>,
) {
    // The mark-paid state in the service is reset before the follow-up coroutine is launched, so
    // markPaidAction never runs against the old state.
    resetMarkPaidState(loginWebSocketService)
    scope.launch { markPaidAction(markPaidSuccess) }
}
