package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import ch.dranera.taporder.core.Haptics
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun startCheckoutForTable(
    service: LoginWebSocketService,
    eventId: Int,
    scope: CoroutineScope,
    tableNumberText: MutableState<String>,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
    checkingTable: MutableState<Boolean>,
    tableGateGeneration: MutableState<Int>,
) {
    val candidate = tableNumberText.value.trim()
    // A blank number starts neither the check nor payment.
    if (candidate.isEmpty()) return
    // Offline: lokaler Rückfall – kein harter Stopp, kein Gate.
    if (service.connectionState != LoginWebSocketService.ConnectionState.Connected) {
        flowRoute.value = CheckoutFlowRoute.payment
        showFlow.value = true
        return
    }
    checkingTable.value = true
    // Each attempt takes a new generation number, so the timeout below only acts on the latest
    // request and not on one replaced by a later tap.
    val myGeneration = ++tableGateGeneration.value
    // Clear any earlier gate answer so it cannot be taken as the reply to this request.
    service.tableGate = null
    service.requestTableGate(eventId, candidate)
    // Ohne Antwort auf die Tisch-Prüfung nach 6 s trotzdem zur Zahlung.
    scope.launch {
        kotlinx.coroutines.delay(6_000)
        // Go to payment only if no newer check has started and the current one is still pending.
        // If the check has already finished, checkingTable is false and nothing happens.
        if (myGeneration == tableGateGeneration.value && checkingTable.value) {
            checkingTable.value = false
            oeffneZahlung(scope, flowRoute, showFlow)
        }
    }
}

/** Lädt Event-Tische und offene Bestellungen für die Tab-Zeilen der Tisch-Auswahl. */
private fun loadTableTabsData(service: LoginWebSocketService) {
    if (service.connectionState != LoginWebSocketService.ConnectionState.Connected) return
    service.loadEventTables()
    service.loadOpenTables()
}

/** Wahr, wenn [rawTable] ein Tisch mit Tab am Event ist (keine reine eigene Tischnummer). */
private fun isTabTable(service: LoginWebSocketService, rawTable: String): Boolean {
    // The comparison uses the normalized, lower-cased number. An empty number, or an event table
    // list that is not loaded or is empty, counts as "no tab". With that result, proceedAfterTable
    // goes straight to payment.
    val key = TableJSON.normalizedTableNumber(rawTable).lowercase()
    if (key.isEmpty()) return false
    val tables = service.eventTables
    if (tables.isEmpty()) return false
    return tables.any { TableJSON.normalizedTableNumber(it.number).lowercase() == key }
}

/**
 * Fortsetzen, sobald eine Tischnummer vorliegt.
 *
 * - "Nicht an einem Tisch" → Tisch-Prüfung, danach offene Zahlung.
 * - "Tisch anmerken" und kein Tab-Tisch (leer, ausgenommene Nummer, Pickup oder
 *   reine Nummer ohne Event-Tisch) → direkt offene Zahlung ohne Tisch-Picker.
 * - "Tisch anmerken" und Tab-Tisch (Event-Tisch) →
 *   Tab-Tisch-Picker (Ankreuzen + Übernehmen).
 */
internal fun proceedAfterTable(
    writeToTable: Boolean,
    normalizedTabTable: String,
    service: LoginWebSocketService,
    eventId: Int,
    scope: CoroutineScope,
    tableNumberText: MutableState<String>,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
    checkingTable: MutableState<Boolean>,
    tableGateGeneration: MutableState<Int>,
    showTablePicker: MutableState<Boolean>,
) {
    if (!writeToTable) {
        // Nicht an einem Tisch speichern → Tisch-Prüfung, danach Zahlung.
        startCheckoutForTable(service, eventId, scope, tableNumberText, flowRoute, showFlow, checkingTable, tableGateGeneration)
        return
    }
    // "Tisch anmerken" aktiv.
    // Gäste-, Dummy- und Pickup-Nummern: kein echter Tab → direkt Zahlung ohne Picker.
    if (normalizedTabTable.isEmpty() || normalizedTabTable in LoginWebSocketService.gateExemptTableNumbers || PickupNumber.parse(normalizedTabTable) != null) {
        oeffneZahlung(scope, flowRoute, showFlow)
        return
    }
    // Reine Tischnummer ohne Tab → kein Picker, direkt offene Zahlung.
    if (!isTabTable(service, normalizedTabTable)) {
        oeffneZahlung(scope, flowRoute, showFlow)
        return
    }
    // Echter Tab-Tisch → Picker (ankreuzen + übernehmen).
    if (service.connectionState == LoginWebSocketService.ConnectionState.Connected) {
        service.loadOpenTables()
    }
    Haptics.light()
    showTablePicker.value = true
}

private fun finishWriteToTable(
    service: LoginWebSocketService,
    tableNumber: String,
    tableDisplay: String,
    orderTotal: Double,
    eventId: Int,
    cartLines: MutableState<List<CartLine>>,
    selectedCartLineId: MutableState<UUID?>,
    ageCheckConfirmation: MutableState<AgeCheckConfirmation?>,
    lastTableNumber: MutableState<String>,
    tableWrittenInfo: MutableState<TableWrittenInfo?>,
    orderId: Int,
) {
    service.resetOrderSubmitState()
    val info = TableWrittenInfo(tableNumber, tableDisplay, orderId, orderTotal)
    Haptics.success()
    // Nur auf Erfolg leeren; bei Fehlern bleibt der Warenkorb erhalten.
    cartLines.value = emptyList()
    selectedCartLineId.value = null
    ageCheckConfirmation.value = null
    lastTableNumber.value = info.tableNumber
    // When offline, the cart is still cleared and the result is still shown. Only the refresh is
    // skipped.
    if (service.connectionState == LoginWebSocketService.ConnectionState.Connected) {
        // Offene Tische und Menü nach der neuen Bestellung neu laden.
        service.loadOpenTables()
        service.refreshMenuInBackground(eventId)
    }
    tableWrittenInfo.value = info
}

private fun handleWriteToTableFailure(
    service: LoginWebSocketService,
    cartLines: MutableState<List<CartLine>>,
    writeToTableError: MutableState<String?>,
    message: String,
) {
    Haptics.error()
    service.resetOrderSubmitState()
    service.itemNotAllowed?.let { originalInfo ->
        service.itemNotAllowed = null
        val afterStock = removeCartLines(cartLines.value, originalInfo.itemId, service.menuData)
        // The lines removed are counted by the size difference. The cart is replaced only when
        // something was actually dropped, and the message differs for that case.
        val removedCount = cartLines.value.size - afterStock.size
        if (removedCount > 0) cartLines.value = afterStock
        writeToTableError.value = if (removedCount > 0) {
            itemNotAllowedText(originalInfo)
        } else {
            originalInfo.message
        }
        return
    }
    // For stock and blocked-table failures, no message is set here and writeToTableError keeps its
    // previous value.
    service.insufficientStock?.let { return }
    service.tableBlocked?.let { return }
    // An unknown table refreshes the event table list so the next lookup uses current data.
    if (service.orderSubmitFailureCode == "UNKNOWN_TABLE") {
        service.loadEventTables()
    }
    // Übrige Fehler: Meldung anzeigen.
    writeToTableError.value = message
}

/**
 * Sendet den Warenkorb als offene Bestellung an den Tisch.
 * Kommt innerhalb von 10 s keine Antwort, wird ein Hinweis angezeigt.
 */
private fun writeOrderToTable(
    service: LoginWebSocketService,
    eventId: Int,
    tableNumber: String,
    orderTotal: Double,
    scope: CoroutineScope,
    cartLines: MutableState<List<CartLine>>,
    writingToTable: MutableState<Boolean>,
    writeGeneration: MutableState<Int>,
    ageCheckConfirmation: MutableState<AgeCheckConfirmation?>,
    tableDisplay: String,
    selectedCartLineId: MutableState<UUID?>,
    lastTableNumber: MutableState<String>,
    tableWrittenInfo: MutableState<TableWrittenInfo?>,
    writeToTableError: MutableState<String?>,
) {
    // A second tap while a write is running, or an empty cart, sends nothing. This guards against
    // duplicate open orders.
    if (cartLines.value.isEmpty() || writingToTable.value) return
    if (service.orderSubmitState is OrderSubmitState.Submitting) return

    val payload = orderPayload(cartLines.value)
    writingToTable.value = true
    val myGeneration = ++writeGeneration.value

    service.resetOrderSubmitState()
    val employeeId = service.activeUser?.employeeId ?: service.scannedUser?.employeeId
    service.submitOrder(
        eventId,
        employeeId,
        tableNumber,
        orderTotal,
        payload.items,
        payload.notes,
        true,
        ageCheck = ageCheckConfirmation.value,
        tableTab = true,
    )

    // The state is read right after submitOrder. If it is already Submitted, finish now and start
    // no timeout. Otherwise the 10 s timeout below covers the missing answer.
    val submitState = service.orderSubmitState
    if (submitState is OrderSubmitState.Submitted) {
        writingToTable.value = false
        finishWriteToTable(
            service, tableNumber, tableDisplay, orderTotal, eventId, cartLines, selectedCartLineId,
            ageCheckConfirmation, lastTableNumber, tableWrittenInfo, submitState.orderId,
        )
        return
    }

    scope.launch {
        kotlinx.coroutines.delay(10_000)
        // Show the warning only if this write is still pending and no newer write has started.
        // That way a late timeout never overwrites a later attempt's state.
        if (writingToTable.value && myGeneration == writeGeneration.value) {
            writingToTable.value = false
            writeToTableError.value = "Keine Antwort vom Server. Bitte in den Bestellungen prüfen, ob die Bestellung an Tisch $tableDisplay angelegt wurde, bevor sie erneut gesendet wird."
        }
    }
}

/** Kassenbetrag nach Tischschreiben: Server-Summe des Tisch-Kontos, sonst Bestellsumme. */
private fun openAmountAfterWrite(service: LoginWebSocketService, info: TableWrittenInfo): Double {
    val tableModel = service.openTables.firstOrNull { it.number == info.tableNumber }
        ?: return info.orderTotal
    // If the server total is lower than this order by more than half a cent, the table list does
    // not yet include the new order. Example: order 12.50 with table 8.00 gives 12.50. With table
    // 20.00, earlier orders are included, so it gives 20.00.
    if (tableModel.openAmount < info.orderTotal - 0.005) return info.orderTotal
    return tableModel.openAmount
}

/** Prüft Bestand, Alter und Tischnummer, bevor es zur Zahlung bzw. zum Tisch weitergeht. */
internal fun handleNext(
    service: LoginWebSocketService,
    hintsModel: AppHintsModel,
    cartLines: MutableState<List<CartLine>>,
    selectedCartLineId: MutableState<UUID?>,
    warningMessage: MutableState<String?>,
    ageCheckConfirmation: MutableState<AgeCheckConfirmation?>,
    ageGateRequest: MutableState<AgeGateRequest?>,
    tableNumberText: MutableState<String>,
    tablePickerVisible: MutableState<Boolean>,
    eventId: Int,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
    writeToTable: Boolean,
    normalizedTabTable: String,
    scope: CoroutineScope,
    checkingTable: MutableState<Boolean>,
    tableGateGeneration: MutableState<Int>,
    showTablePicker: MutableState<Boolean>,
) {
    // Letzte Verfügbarkeitsprüfung vor Zahlung bzw. Tischschreiben.
    CartStockGuard.clamp(cartLines.value, service)?.let { result ->
        cartLines.value = result.cart
        // Drop the selection if clamping removed the selected line, so it never points to a line
        // that no longer exists.
        if (selectedCartLineId.value?.let { id -> cartLines.value.none { it.id == id } } == true) selectedCartLineId.value = null
        Haptics.warning()
        warningMessage.value = "${result.note}\n\nBitte den Warenkorb prüfen und erneut auf «Weiter» tippen."
        return
    }
    // Alters-Prüfung anhand der App-Hinweise.
    AppHintEvaluator.ageGateLevel(hintsModel, appHintLines(cartLines.value), ageCheckConfirmation.value)?.let { ageGateLevel ->
        Haptics.warning()
        ageGateRequest.value = AgeGateRequest(ageGateLevel, AppHintEvaluator.ageRestrictedLines(appHintLines(cartLines.value)))
        return
    }
    val tableNumberInput = tableNumberText.value.trim()
    // With no table number, the table picker opens instead of continuing the checkout.
    if (tableNumberInput.isEmpty()) {
        tablePickerVisible.value = true
        openTablePicker(service, eventId, flowRoute, showFlow)
        return
    }

    proceedAfterTable(
        writeToTable, normalizedTabTable, service, eventId, scope, tableNumberText, flowRoute, showFlow,
        checkingTable, tableGateGeneration, showTablePicker,
    )
}

private fun openTapToPay(
    scope: CoroutineScope,
    tapToPayMessage: MutableState<String?>,
    showTapToPay: MutableState<Boolean>,
) {
    val status = TapToPayDeviceSupport.status
    if (!status.isSupported) {
        tapToPayMessage.value = status.text
        return
    }
    scope.launch {
        delay(350)
        showTapToPay.value = true
    }
}

private fun addToCart(
    service: LoginWebSocketService,
    cartLines: MutableState<List<CartLine>>,
    selectedCartLineId: MutableState<UUID?>,
    item: MenuItemModel,
    parent: MenuItemModel?,
) {
    // Ausverkauft oder kein Bestand mehr → nichts tun.
    if (item.isSoldOut || !CartStockGuard.canAddOne(item.itemId, cartLines.value, service)) return
    Haptics.medium()
    // A line is reused only when item id, parent display name and item name all match. The same
    // item under another parent gets its own line.
    val existingIndex = cartLines.value.indexOfFirst {
        it.item.itemId == item.itemId &&
        it.parentName == parent?.displayName &&
        it.item.name == item.name
    }
    if (existingIndex >= 0) {
        val list = cartLines.value.toMutableList()
        list[existingIndex] = list[existingIndex].copy(quantity = list[existingIndex].quantity + 1)
        cartLines.value = list
        // The selection follows the line that was just increased.
        selectedCartLineId.value = list[existingIndex].id
    } else {
        val line = CartLine(item = item, parentName = parent?.displayName, parentModel = parent, quantity = 1)
        cartLines.value = cartLines.value + line
        selectedCartLineId.value = line.id
    }
}
