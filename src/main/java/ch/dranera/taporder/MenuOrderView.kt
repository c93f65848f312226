/*
 * Runs the staff order screen. A menu pager of item tiles fills a cart held in Compose state. The
 * next button runs a fixed chain of checks: stock clamp, age gate, table number, then the table
 * gate or the tab choice. The chain ends by opening the payment cover or by writing the cart to a
 * table tab on the server. MenuOrderView owns almost all screen state as remembered MutableState
 * values and passes them to top-level helpers, which change them directly, so each helper's effect
 * shows on the next recomposition. Server results arrive as LoginWebSocketService properties and
 * are picked up by OnChange blocks, while generation counters and timeouts in the helpers ignore
 * late or superseded replies.
 */
package ch.dranera.taporder

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import ch.dranera.taporder.core.fmtChf
import androidx.compose.foundation.layout.BoxScope
import ch.dranera.taporder.core.monospacedDigit
import androidx.compose.foundation.interaction.MutableInteractionSource
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.accentColor
import androidx.compose.foundation.clickable
import ch.dranera.taporder.core.systemGray
import androidx.compose.foundation.layout.widthIn
import ch.dranera.taporder.core.label
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.statusBarsPadding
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
import androidx.compose.foundation.horizontalScroll
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.height
import ch.dranera.taporder.core.pressable
import androidx.compose.foundation.layout.fillMaxHeight
import ch.dranera.taporder.core.tertiaryLabel
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.layout.layoutId
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.movableContentOf
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.IntOffset

/**
 * Starts the server table check for the entered table number, or opens payment at once when not
 * connected. A blank number returns without doing anything. Each call raises the generation
 * counter, and the 6 s fallback below compares against it, so a timer left over from an earlier
 * check does nothing. MenuOrderView passes its flowResetKey state as this counter.
 */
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
    // Trimmed so that " 12 " and "12" are the same table; the gate handler in MenuOrderView
    // compares the result against the trimmed text as well.
    val candidate = tableNumberText.value.trim()
    if (candidate.isEmpty()) return
    // Offline: lokaler Rückfall – kein harter Stopp, kein Gate.
    if (service.connectionState != LoginWebSocketService.ConnectionState.Connected) {
        // The route is set before the cover is shown, so the cover opens directly on the payment
        // step; checkingTable is not touched on this path.
        flowRoute.value = CheckoutFlowRoute.payment
        showFlow.value = true
        return
    }
    // Raises the blocking "Tisch wird geprüft" scrim in MenuOrderView until the gate answers or
    // the timeout clears it.
    checkingTable.value = true
    // The pre-increment stores the new value in state and keeps it locally, e.g. a counter at 4
    // becomes 5 and this call owns generation 5.
    val myGeneration = ++tableGateGeneration.value
    // Drops the previous gate result before the request, so the handler acts on a result that
    // comes after this request and not on one left from an earlier check.
    service.tableGate = null
    service.requestTableGate(eventId, candidate)
    // Ohne Antwort auf die Tisch-Prüfung nach 6 s trotzdem zur Zahlung.
    scope.launch {
        kotlinx.coroutines.delay(6_000)
        // Both must hold: a newer check (a higher generation) or a gate reply that already cleared
        // checkingTable leaves this timer without effect.
        if (myGeneration == tableGateGeneration.value && checkingTable.value) {
            checkingTable.value = false
            oeffneZahlung(scope, flowRoute, showFlow)
        }
    }
}

/** Lädt Event-Tische und offene Bestellungen für die Tab-Zeilen der Tisch-Auswahl. */
private fun loadTableTabsData(service: LoginWebSocketService) {
    // Nothing is requested while disconnected; in that case the call has no effect.
    if (service.connectionState != LoginWebSocketService.ConnectionState.Connected) return
    service.loadEventTables()
    service.loadOpenTables()
}

/** Wahr, wenn [rawTable] ein Tisch mit Tab am Event ist (keine reine eigene Tischnummer). */
private fun isTabTable(service: LoginWebSocketService, rawTable: String): Boolean {
    // Both sides are normalized and lowercased, so numbers that differ only in letter case match;
    // an empty key, e.g. from blank input, is never a tab table.
    val key = TableJSON.normalizedTableNumber(rawTable).lowercase()
    if (key.isEmpty()) return false
    val tables = service.eventTables
    // With an empty event table list every number counts as a plain table number, and
    // proceedAfterTable goes straight to payment.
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
    // MenuOrderView passes tableTabsEnabled as writeToTable, so with table tabs switched off every
    // checkout goes through the table gate.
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
    // showTablePicker is MenuOrderView's showTableTabChoice, which shows TableTabChoiceOverlay,
    // the choice between writing to the tab and paying now.
    showTablePicker.value = true
}

/**
 * Completes a successful tab write. It is called from the immediate check in writeOrderToTable or
 * from the orderSubmitState handler in MenuOrderView, and both clear writingToTable first. The
 * table is remembered as the last table. tableWrittenInfo is set last, so the confirmation overlay
 * appears with the cart already empty.
 */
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
    // Clears the submit state so the next submission starts fresh; writeOrderToTable refuses to
    // send while a submission is still marked Submitting.
    service.resetOrderSubmitState()
    val info = TableWrittenInfo(tableNumber, tableDisplay, orderId, orderTotal)
    Haptics.success()
    // Nur auf Erfolg leeren; bei Fehlern bleibt der Warenkorb erhalten.
    cartLines.value = emptyList()
    selectedCartLineId.value = null
    ageCheckConfirmation.value = null
    // lastTableNumber is the persisted "service_last_table" value that TableEntryContent offers as
    // the starting number.
    lastTableNumber.value = info.tableNumber
    if (service.connectionState == LoginWebSocketService.ConnectionState.Connected) {
        // Offene Tische und Menü nach der neuen Bestellung neu laden.
        service.loadOpenTables()
        service.refreshMenuInBackground(eventId)
    }
    tableWrittenInfo.value = info
}

/**
 * Decides what follows a failed tab write. A not-allowed item is removed from the cart and
 * explained. Stock and table-block failures end without setting writeToTableError. Every other
 * failure shows the server message.
 */
private fun handleWriteToTableFailure(
    service: LoginWebSocketService,
    cartLines: MutableState<List<CartLine>>,
    writeToTableError: MutableState<String?>,
    message: String,
) {
    Haptics.error()
    service.resetOrderSubmitState()
    // The service's itemNotAllowed record is consumed here, set to null, so it is handled only
    // once.
    service.itemNotAllowed?.let { originalInfo ->
        service.itemNotAllowed = null
        val afterStock = removeCartLines(cartLines.value, originalInfo.itemId, service.menuData)
        // removedCount is the drop in line count, e.g. 5 lines before and 3 after gives 2; the
        // cart is replaced only when something was removed.
        val removedCount = cartLines.value.size - afterStock.size
        if (removedCount > 0) cartLines.value = afterStock
        // The item-specific text appears only when lines were really removed; otherwise the
        // server's own message for that item is shown.
        writeToTableError.value = if (removedCount > 0) {
            itemNotAllowedText(originalInfo)
        } else {
            originalInfo.message
        }
        return
    }
    // These two cases set no writeToTableError, so the "Nicht auf den Tisch geschrieben" dialog
    // stays closed for them.
    service.insufficientStock?.let { return }
    service.tableBlocked?.let { return }
    // For this failure code the event tables are reloaded, so the next isTabTable check runs
    // against the current list; the message is still shown below.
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
    // Guards against sending twice: an empty cart, a write already in flight or a submission the
    // service still marks as Submitting returns at once.
    if (cartLines.value.isEmpty() || writingToTable.value) return
    if (service.orderSubmitState is OrderSubmitState.Submitting) return

    // Built from the cart before any state changes, so the payload matches the cart on screen at
    // the moment of the tap.
    val payload = orderPayload(cartLines.value)
    writingToTable.value = true
    // writeGeneration is MenuOrderView's writeRequestCount; the 10 s timer below acts only if no
    // later write has started since.
    val myGeneration = ++writeGeneration.value

    service.resetOrderSubmitState()
    // The active user's employee id wins over the scanned user's; with neither present the order
    // is sent with null.
    val employeeId = service.activeUser?.employeeId ?: service.scannedUser?.employeeId
    // tableTab = true marks this as a write to the table's open tab; the age confirmation held for
    // this cart is sent along.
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

    // If submitOrder has already reached Submitted when it returns, the write is finished here;
    // otherwise MenuOrderView's OnChange on orderSubmitState finishes it or reports the failure.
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
        // writingToTable still true means neither Submitted nor Failed arrived in 10 s; the text
        // asks the user to look in the orders before resending, since the order may still have
        // been created.
        if (writingToTable.value && myGeneration == writeGeneration.value) {
            writingToTable.value = false
            writeToTableError.value = "Keine Antwort vom Server. Bitte in den Bestellungen prüfen, ob die Bestellung an Tisch $tableDisplay angelegt wurde, bevor sie erneut gesendet wird."
        }
    }
}

/** Kassenbetrag nach Tischschreiben: Server-Summe des Tisch-Kontos, sonst Bestellsumme. */
private fun openAmountAfterWrite(service: LoginWebSocketService, info: TableWrittenInfo): Double {
    // Finds the written table among the open tables by exact number; without a match the order
    // total is shown.
    val tableModel = service.openTables.firstOrNull { it.number == info.tableNumber }
        ?: return info.orderTotal
    // Example: order 24.50 and table open amount 60.00 give 60.00; an open amount of 20.00 is
    // below 24.495, so 24.50 is shown. The half-cent tolerance lets 24.496 count as equal and be
    // used.
    if (tableModel.openAmount < info.orderTotal - 0.005) return info.orderTotal
    return tableModel.openAmount
}

/** Prüft Bestand, Alter und Tischnummer, bevor es zur Zahlung bzw. zum Tisch weitergeht. */
internal fun handleNext(
    service: LoginWebSocketService,
    hintsModel: AppHintsModel?,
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
        // The selection is dropped when the clamp removed the selected line, so no highlight
        // points at an id that is no longer in the cart.
        if (selectedCartLineId.value?.let { id -> cartLines.value.none { it.id == id } } == true) selectedCartLineId.value = null
        Haptics.warning()
        // Returning here makes the user tap «Weiter» again after looking at the reduced cart; none
        // of the later checks run on this tap.
        warningMessage.value = "${result.note}\n\nBitte den Warenkorb prüfen und erneut auf «Weiter» tippen."
        return
    }
    // Alters-Prüfung anhand der App-Hinweise.
    AppHintEvaluator.ageGateLevel(hintsModel, appHintLines(cartLines.value), ageCheckConfirmation.value)?.let { ageGateLevel ->
        Haptics.warning()
        // The stored confirmation is passed into ageGateLevel; continueAfterAgeCheck sets it and
        // then calls handleNext again from the top.
        ageGateRequest.value = AgeGateRequest(ageGateLevel, AppHintEvaluator.ageRestrictedLines(appHintLines(cartLines.value)))
        return
    }
    val tableNumberInput = tableNumberText.value.trim()
    // With no table number the checkout cover opens on the table step. tablePickerVisible is
    // MenuOrderView's flowSkipsTable, which tells CheckoutFlowContent to carry on with
    // proceedAfterTable once a number is confirmed.
    if (tableNumberInput.isEmpty()) {
        tablePickerVisible.value = true
        openTablePicker(service, eventId, flowRoute, showFlow)
        return
    }

    // From MenuOrderView, normalizedTabTable is tableIdentifier, the trimmed table text;
    // CheckoutFlowContent passes the TableJSON-normalized entry instead.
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
    // An unsupported device puts the status text into the Tap to Pay error dialog and opens
    // nothing; a supported one opens the settings cover after the same 350 ms delay
    // openAfterSidebar uses.
    val status = TapToPayDeviceSupport.getStatus()
    if (!status.isSupported) {
        tapToPayMessage.value = status.text
        return
    }
    scope.launch {
        delay(350)
        showTapToPay.value = true
    }
}

/**
 * Adds one unit of a menu item, or of a variant when parent is given. Lines match on item id,
 * parent display name and item name; notes and orderItemId are not compared, so the first line
 * matching those three gets the extra unit. The touched or new line becomes the selected line.
 */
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
    val existingIndex = cartLines.value.indexOfFirst {
        it.item.itemId == item.itemId &&
        it.parentName == parent?.displayName &&
        it.item.name == item.name
    }
    if (existingIndex >= 0) {
        val list = cartLines.value.toMutableList()
        list[existingIndex] = list[existingIndex].copy(quantity = list[existingIndex].quantity + 1)
        cartLines.value = list
        selectedCartLineId.value = list[existingIndex].id
    } else {
        val line = CartLine(item = item, parentName = parent?.displayName, parent = parent, quantity = 1)
        cartLines.value = cartLines.value + line
        selectedCartLineId.value = line.id
    }
}

// ── from MenuOrderView.3 ──
/**
 * Verbindungs-Banner: rote Zeile, solange keine Verbindung besteht, bzw.
 * orange Zeile, solange Offline-Bestellungen in der Warteschlange liegen.
 * Bei Verbindung ohne wartende Bestellungen wird nichts angezeigt.
 */
@Composable
fun MenuOrderConnectionBanner(loginWebSocketService: LoginWebSocketService) {
    // State is read on each recomposition, e.g. connected with 2 queued orders shows the orange
    // tray row, and offline with none queued shows the red Wi-Fi row.
    val connected = loginWebSocketService.connectionState ==
        LoginWebSocketService.ConnectionState.Connected
    val hasPending = loginWebSocketService.pendingOfflineCount > 0
    if (!connected || hasPending) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (connected) Color.systemOrange else Color.systemRed.copy(alpha = 0.85f))
                .padding(horizontal = 14.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon follows the same test as the background: tray while connected with queued
            // orders, Wi-Fi warning while offline.
            SymbolIcon(
                if (connected) "tray.full" else "wifi.exclamationmark",
                size = 17.dp,
                tint = Color.White,
            )
            // Text comes from menuOrderBannerText, which picks the offline or sending wording with
            // the same connection test; longer messages are cut after two lines.
            Text(
                menuOrderBannerText(loginWebSocketService),
                style = AppFont.footnote,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The weighted spacer keeps icon and text at the start of the row.
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Order screen for one staff mode and event. It holds all cart, overlay and checkout state itself
 * and passes the MutableState objects to the helpers; onBack is reached through the sidebar's
 * logout.
 */
@Composable
fun MenuOrderView(mode: StaffMode, eventId: Int, onBack: () -> Unit) {
    val loginWebSocketService = LocalLoginService.current
    // Tied to this composition, so the delayed launches of the helpers are cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The selected menu page id (MenuOrderLoadedContent), its drag offset and whether a page drag runs.
    val draggedLineId = remember { mutableStateOf<Int?>(null) }
    // Horizontal drag offset of the menu pager in pixels; 0 means the current page sits exactly in
    // view.
    val swipeOffset = remember { Animatable(0f) }
    val swipeActive = remember { mutableStateOf(false) }
    // The cart. Every helper replaces the list instead of mutating it, so each change recomposes
    // and reaches the cart OnChange below.
    val cart = remember { mutableStateOf<List<CartLine>>(emptyList()) }
    val variantItem = remember { mutableStateOf<MenuItemModel?>(null) }
    val soldOutTarget = remember { mutableStateOf<SoldOutItemTarget?>(null) }
    val tableNumber = remember { mutableStateOf("") }
    // Step the checkout cover opens on; helpers set it before they set showFlow.
    val flowRoute = remember { mutableStateOf(CheckoutFlowRoute.table) }
    val showFlow = remember { mutableStateOf(false) }
    // True while the cover was opened by «Weiter» without a table number, so confirming a number
    // continues the checkout instead of only setting the table.
    val flowSkipsTable = remember { mutableStateOf(false) }
    val checkingTable = remember { mutableStateOf(false) }
    // Passed to handleNext and proceedAfterTable as tableGateGeneration; every table check raises
    // it.
    val flowResetKey = remember { mutableStateOf(0) }
    val tableGateBlockedOrder = remember { mutableStateOf<ServerOrderModel?>(null) }
    val ageGateRequest = remember { mutableStateOf<AgeGateRequest?>(null) }
    // Cleared by the cart OnChange below, so any cart edit needs a fresh age confirmation.
    val ageConfirmedForCart = remember { mutableStateOf<AgeCheckConfirmation?>(null) }
    val orderForPayment = remember { mutableStateOf<ServerOrderModel?>(null) }
    val orderDetail = remember { mutableStateOf<ServerOrderModel?>(null) }
    val paymentSelection = remember { mutableStateOf<List<Int>>(emptyList()) }
    val infoItem = remember { mutableStateOf<MenuItemModel?>(null) }
    val infoVariant = remember { mutableStateOf<MenuItemModel?>(null) }
    val duplicateWarning = remember { mutableStateOf<DuplicateOrderWarning?>(null) }
    // Signatures of duplicate warnings the user chose to ignore; they last as long as this screen,
    // so the same set of pending items does not warn twice.
    val dismissedDuplicateSignatures = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showTableOverview = remember { mutableStateOf(false) }
    val stockAlert = remember { mutableStateOf<String?>(null) }
    val singlePayError = remember { mutableStateOf<String?>(null) }
    val stockChangedMessage = remember { mutableStateOf<String?>(null) }
    val showOrderConfirmed = remember { mutableStateOf(false) }
    val confirmedOrderId = remember { mutableStateOf(0) }
    val activeSwipeLineId = remember { mutableStateOf<UUID?>(null) }
    val showSidebar = remember { mutableStateOf(false) }
    val roleInfoText = remember { mutableStateOf<String?>(null) }
    val notesLineId = remember { mutableStateOf<UUID?>(null) }
    val quantityLineId = remember { mutableStateOf<UUID?>(null) }
    val quantityInput = remember { mutableStateOf("") }
    val removeAllLineId = remember { mutableStateOf<UUID?>(null) }
    val showClearCart = remember { mutableStateOf(false) }
    val variantTapBlocked = remember { mutableStateOf(false) }
    // Share of the cart layout's size given to the cart: height when stacked, width of the cart
    // column when side by side; 0.4 at start.
    val cartFraction = remember { mutableStateOf(0.4f) }
    val cartResizeState = remember { CartResizeState() }
    val showOrders = remember { mutableStateOf(false) }
    val ordersTableFilter = remember { mutableStateOf<String?>(null) }
    val ordersHighlightId = remember { mutableStateOf<Int?>(null) }
    val showMessages = remember { mutableStateOf(false) }
    val showSupport = remember { mutableStateOf(false) }
    val showTableEntry = remember { mutableStateOf(false) }
    val showTapToPaySettings = remember { mutableStateOf(false) }
    val showDeposit = remember { mutableStateOf(false) }
    val showWallet = remember { mutableStateOf(false) }
    val tapToPayError = remember { mutableStateOf<String?>(null) }
    // Persisted under "service_last_table" and suggested by the table entry screen when no table
    // is set.
    val lastTable = rememberAppStorageString("service_last_table", "")
    val showTableTabs = remember { mutableStateOf(false) }
    val showStockRefill = remember { mutableStateOf(false) }
    val showTableTabChoice = remember { mutableStateOf(false) }
    val writingToTable = remember { mutableStateOf(false) }
    // Generation counter for tab writes, checked by the 10 s timeout in writeOrderToTable.
    val writeRequestCount = remember { mutableStateOf(0) }
    val tableWritten = remember { mutableStateOf<TableWrittenInfo?>(null) }
    val writeToTableError = remember { mutableStateOf<String?>(null) }
    val showDishware = remember { mutableStateOf(false) }

    val tableTabsEnabled = loginWebSocketService.tableTabsEnabled
    val tableIdentifier = tableNumber.value.trim()
    // Exact match on the trimmed text; supplies the open amount and order count shown by the tab
    // choice overlay.
    val openTable = if (tableIdentifier.isNotEmpty()) {
        loginWebSocketService.openTables.firstOrNull { it.number == tableIdentifier }
    } else {
        null
    }

    // Null when table tabs are off; otherwise the tables list opens after the sidebar delay.
    val onTableTabs: (() -> Unit)? = if (tableTabsEnabled) {
        { openAfterSidebar(scope, showTableTabs) }
    } else {
        null
    }

    // Sum of each line's lineCharge; sent as the order total and shown in the tab choice.
    val cartTotal = cart.value.sumOf { it.lineCharge }

    // Needs service mode, the dishware flag and at least one dishware item; missing menu data
    // turns it off.
    val dishwareAvailable = mode == StaffMode.service &&
        loginWebSocketService.menuData?.dishwareEnabled == true &&
        loginWebSocketService.menuData?.dishware?.isEmpty() == false

    // Card counts as enabled when any payment method equals "card" ignoring case; missing event
    // settings mean disabled.
    val cardEnabled = loginWebSocketService.eventSettings?.paymentMethods?.any { it.lowercase() == "card" } ?: false

    // Only a non-phone device in service mode can use a service terminal.
    val terminalEligible = if (mode == StaffMode.service) !isPhoneDevice() else false

    // The terminal state is remembered for the event and enabled only for an eligible device with
    // card payments.
    val serviceTerminal = rememberServiceTerminal(eventId, terminalEligible && cardEnabled)
    val terminalRelay = serviceTerminal.relayOrNull

    val depositTypesAvailable = loginWebSocketService.menuData?.depositTypes?.isEmpty() == false
    // Deposit returns need the event setting and at least one deposit type; otherwise the sidebar
    // gets null.
    val onDeposit: (() -> Unit)? =
        if ((loginWebSocketService.eventSettings?.depositEnabled ?: false) && depositTypesAvailable) {
            { openAfterSidebar(scope, showDeposit) }
        } else {
            null
        }

    // Card payments for the event plus a supporting device; passed on to the deposit and wallet
    // views.
    val tapToPayAvailable = cardEnabled && TapToPayDeviceSupport.getStatus().isSupported

    val onWallet: (() -> Unit)? = if (loginWebSocketService.walletSidebarAvailable) {
        { scope.launch { serviceWalletOpenDelay(showWallet) } }
    } else {
        null
    }

    val appHints = loginWebSocketService.eventSettings?.appHints
    // Hint banners from the event's app hints come first, stock banners after them.
    val cartBanners = AppHintEvaluator.cartBanners(appHints, appHintLines(cart.value)) +
        CartStockGuard.banners(cart.value, loginWebSocketService)

    // Table number 9999 stands for the counter.
    val tableDisplay = if (tableIdentifier.isEmpty()) "" else if (tableIdentifier == "9999") "Theke" else tableIdentifier

    // Runs once when the screen enters. It locks portrait in service mode. Outside ausgabe mode it
    // loads prep stats, the menu, the room plan and, with tabs enabled, tables and open tabs.
    LaunchedEffect(Unit) {
        if (mode == StaffMode.service) {
            AppOrientationLock.shared.lock(OrientationMask.PORTRAIT)
        }
        if (mode != StaffMode.ausgabe) {
            loginWebSocketService.loadItemPrepStats(eventId)
            refreshMenuOnConnect(loginWebSocketService, eventId)
            loginWebSocketService.loadRoomPlanIfNeeded(eventId)
            if (tableTabsEnabled) {
                loadTableTabsData(loginWebSocketService)
            }
        }
    }
    // Loads table data when tableTabsEnabled turns true while the screen is open.
    OnChange(tableTabsEnabled) { enabled ->
        if (enabled) {
            loadTableTabsData(loginWebSocketService)
        }
    }
    // Unlocks orientation on leaving, only in service mode, to match the lock above.
    DisposableEffect(Unit) {
        onDispose {
            if (mode == StaffMode.service) {
                AppOrientationLock.shared.unlock()
            }
        }
    }
    // Prep stats are requested again after each reconnect outside ausgabe mode.
    OnChange(loginWebSocketService.connectionState) { state ->
        if (state == LoginWebSocketService.ConnectionState.Connected && mode != StaffMode.ausgabe) {
            loginWebSocketService.loadItemPrepStats(eventId)
        }
    }
    OnChange(cart.value) {
        ageConfirmedForCart.value = null
    }
    // Answers the table check started by startCheckoutForTable. It acts only while checkingTable
    // is set and only for the table entered now; a result for another table is ignored, and the
    // check keeps waiting for its own result or the 6 s timeout.
    OnChange(loginWebSocketService.tableGate) { result ->
        if (checkingTable.value && result != null) {
            if (result.tableId != tableNumber.value.trim()) {
                return@OnChange
            }
            checkingTable.value = false
            // A failed check falls back to payment. An unpaid order blocks only if the service's
            // newest copy still shows it unpaid. Otherwise the duplicate check decides between a
            // warning and payment.
            val unpaidOrder = result.unpaidOrder
            if (result.failed) {
                oeffneZahlung(scope, flowRoute, showFlow)
            } else if (unpaidOrder != null && istNochOffen(loginWebSocketService, unpaidOrder)) {
                Haptics.warning()
                tableGateBlockedOrder.value = unpaidOrder
            } else {
                val warning = findDuplicateOrderWarning(
                    loginWebSocketService, cart, dismissedDuplicateSignatures, result.tableId
                )
                if (warning != null) {
                    Haptics.warning()
                    duplicateWarning.value = warning
                } else {
                    oeffneZahlung(scope, flowRoute, showFlow)
                }
            }
        }
    }
    // Finishes or fails a tab write; state changes that arrive while no write is in flight, e.g.
    // from the dishware order, are ignored.
    OnChange(loginWebSocketService.orderSubmitState) { state ->
        if (!writingToTable.value) {
            return@OnChange
        }
        if (state is OrderSubmitState.Submitted) {
            writingToTable.value = false
            // Uses tableIdentifier and cartTotal as they are in the composition where the change
            // was seen.
            finishWriteToTable(
                loginWebSocketService, tableIdentifier, tableDisplay, cartTotal, eventId, cart,
                activeSwipeLineId, ageConfirmedForCart, lastTable, tableWritten, state.orderId
            )
        } else if (state is OrderSubmitState.Failed) {
            writingToTable.value = false
            handleWriteToTableFailure(loginWebSocketService, cart, writeToTableError, state.message)
        }
    }
    // A failed mark-paid hides the paid confirmation; the failure dialog at the end of this
    // function shows the message.
    OnChange(loginWebSocketService.markPaidState) { state ->
        if (state is MarkPaidState.Failed) {
            Haptics.error()
            showOrderConfirmed.value = false
        } else if (state == MarkPaidState.Succeeded) {
            Haptics.success()
        }
    }
    // Each pending chat, room, question or ticket signal opens its screen and closes the other of
    // Messages and Support (same zIndex). None of these signals is cleared here.
    OnChange(loginWebSocketService.pendingChatPartnerAccount) { account ->
        if (account != null) {
            showMessages.value = true
            showSupport.value = false
        }
    }
    OnChange(loginWebSocketService.pendingChatRoomId) { roomId ->
        if (roomId != null) {
            showMessages.value = true
            showSupport.value = false
        }
    }
    // Unlike the chat, room, thread and ticket signals, the questions tab signal leaves Support as
    // it is.
    OnChange(loginWebSocketService.pendingQuestionsTab) { pending ->
        if (pending) {
            showMessages.value = true
        }
    }
    val unreadQuestionThreads = unreadOrderQuestionThreads(loginWebSocketService)
    // Unread threads show the banner, open ones without news the small chip; otherwise nothing.
    val questionsBanner: (@Composable () -> Unit)? = when {
        unreadQuestionThreads.isNotEmpty() -> { { QuestionsBanner(unreadQuestionThreads, loginWebSocketService, showMessages) } }
        loginWebSocketService.orderQuestionThreads.any { !it.isClosed } -> { { orderQuestionsEntry(cart.value, loginWebSocketService, showMessages) } }
        else -> null
    }
    OnChange(loginWebSocketService.pendingQuestionThreadOrderId) { orderId ->
        if (orderId != null) {
            showMessages.value = true
            showSupport.value = false
        }
    }
    OnChange(loginWebSocketService.pendingSupportTicketId) { ticketId ->
        if (ticketId != null) {
            showSupport.value = true
            showMessages.value = false
        }
    }

    // Layers by zIndex: variant picker 1, tap blocker 2, line editor 50, quantity input 60,
    // sidebar 100, progress scrims 150, choice and result overlays 160, age gate 161, cart hold
    // sync 170, full-screen covers 200.
    Box(Modifier.fillMaxSize().background(Color.systemBackground)) {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            MenuOrderTopBar(
                tableDisplay,
                cart.value.isNotEmpty(),
                { showTableEntry.value = true },
                {
                    Haptics.light()
                    showSidebar.value = true
                },
                {
                    // Argument order maps flowSkipsTable to tablePickerVisible, tableTabsEnabled
                    // to writeToTable, flowResetKey to the gate generation and showTableTabChoice
                    // to the tab picker flag.
                    handleNext(
                        loginWebSocketService, appHints, cart, activeSwipeLineId, stockChangedMessage,
                        ageConfirmedForCart, ageGateRequest, tableNumber, flowSkipsTable, eventId, flowRoute,
                        showFlow, tableTabsEnabled, tableIdentifier, scope, checkingTable, flowResetKey,
                        showTableTabChoice
                    )
                }
            )
            MenuOrderConnectionBanner(loginWebSocketService)
            // Idle and Loading both show the spinner; Loaded without menu data shows the
            // empty-menu error.
            when (val menuLoadState = loginWebSocketService.menuLoadState) {
                MenuLoadState.Idle, MenuLoadState.Loading -> MenuOrderLoadingView()
                is MenuLoadState.Failed -> MenuOrderErrorView(menuLoadState.message)
                MenuLoadState.Loaded -> {
                    val menuData = loginWebSocketService.menuData
                    if (menuData != null) {
                        MenuOrderLoadedContent(
                            menuData,
                            cart.value,
                            activeSwipeLineId.value,
                            draggedLineId,
                            swipeOffset,
                            swipeActive,
                            cartFraction,
                            cartResizeState,
                            loginWebSocketService.itemPrepStats,
                            { incrementLine(loginWebSocketService, cart, activeSwipeLineId, it) },
                            { removeLine(scope, cart, activeSwipeLineId, it) },
                            { showClearCart.value = true },
                            { line -> notesLineId.value = line.id },
                            { line ->
                                quantityInput.value = line.quantity.toString()
                                quantityLineId.value = line.id
                            },
                            { line -> removeAllLineId.value = line.id },
                            { tapped ->
                                if (tapped.isEffectivelySoldOut) soldOutTarget.value = SoldOutItemTarget(tapped, null)
                                // A sold-out tap has already opened the sold-out presenter above;
                                // handleTap then only gives a warning haptic.
                                handleTap(variantItem, loginWebSocketService, cart, activeSwipeLineId, tapped)
                            },
                            { tapped ->
                                infoVariant.value = null
                                infoItem.value = tapped
                            },
                            { item -> itemAtLimit(loginWebSocketService, cart, item) },
                            SoldOutHiddenStore.hidden(eventId),
                            cartBanners,
                            questionsBanner
                        )
                    } else {
                        MenuOrderErrorView("Speisekarte ist leer.")
                    }
                }
            }
        }

        // The picker stays while variantItem is set; adding and closing both clear it and arm the
        // tap blocker.
        val variant = variantItem.value
        if (variant != null) {
            Box(Modifier.fillMaxSize().zIndex(1f)) {
                VariantOverlay(
                    variant,
                    {
                        addVariant(
                            variant, loginWebSocketService, cart, activeSwipeLineId, variantItem, scope,
                            variantTapBlocked, it
                        )
                    },
                    {
                        variantItem.value = null
                        armVariantTapBlocker(scope, variantTapBlocked)
                    },
                    loginWebSocketService.itemPrepStats,
                    {
                        showVariantInfo(
                            variant, scope, variantItem, variantTapBlocked, infoItem, infoVariant, it
                        )
                    },
                    variant.multiSelect,
                    {
                        addVariants(
                            variant, loginWebSocketService, cart, activeSwipeLineId, variantItem, scope,
                            variantTapBlocked, it
                        )
                    },
                    { itemAtLimit(loginWebSocketService, cart, it) }
                )
            }
        }

        // Swallows taps for a moment after the variant overlay closes.
        if (variantTapBlocked.value) {
            Box(Modifier.fillMaxSize().zIndex(2f).pointerInput(Unit) { detectTapGestures { } })
        }

        val notesId = notesLineId.value
        // The editor follows its line by id, so it closes by itself if the line leaves the cart.
        val notesLine = if (notesId != null) cart.value.firstOrNull { it.id == notesId } else null
        // Keeps the last edited line so the editor can fade out with its content.
        val lastNotesLine = remember { mutableStateOf<CartLine?>(null) }
        if (notesLine != null) {
            lastNotesLine.value = notesLine
        }
        AnimatedVisibility(
            visible = notesLine != null,
            modifier = Modifier.fillMaxSize().zIndex(50f),
            enter = fadeIn(AppAnimations.appStandard),
            exit = fadeOut(AppAnimations.appStandard)
        ) {
            val line = notesLine ?: lastNotesLine.value
            if (line != null) {
                val id = line.id
                // The callbacks look the line up again by id, so edits apply to its current
                // quantity rather than to the copy shown when the editor opened.
                CartLineDetailEditor(
                    line,
                    { notesLineId.value = null },
                    { quantity, newNotes ->
                        val current = cart.value.firstOrNull { it.id == id }
                        if (current != null) {
                            applyNotes(cart, activeSwipeLineId, current, quantity, newNotes)
                        }
                        notesLineId.value = null
                    },
                    { quantity, chosen, newNotes ->
                        val current = cart.value.firstOrNull { it.id == id }
                        if (current != null) {
                            applyVariantCombo(cart, activeSwipeLineId, current, quantity, chosen, newNotes)
                        }
                        notesLineId.value = null
                    }
                )
            }
        }

        val quantityId = quantityLineId.value
        // Shown only while the line still exists; a line removed in the meantime makes the overlay
        // disappear.
        if (quantityId != null && cart.value.any { it.id == quantityId }) {
            Box(Modifier.fillMaxSize().zIndex(60f)) {
                QuantityInputOverlay(
                    quantityInput,
                    { quantityLineId.value = null },
                    {
                        val line = cart.value.firstOrNull { it.id == quantityId }
                        // Non-numeric or empty input is ignored and just closes the overlay;
                        // numbers go through setQuantity's 1 to 99 and stock clamps.
                        val quantity = quantityInput.value.trim().toIntOrNull()
                        if (line != null && quantity != null) {
                            setQuantity(loginWebSocketService, cart, activeSwipeLineId, line, quantity)
                        }
                        quantityLineId.value = null
                    }
                )
            }
        }

        // soldOutTarget is set by the tile tap callback for items that are effectively sold out.
        SoldOutItemPresenter(soldOutTarget.value, eventId, false) {
            soldOutTarget.value = null
        }

        Box(Modifier.fillMaxSize().zIndex(100f)) {
            // The stock refill entry gets a callback only when the service allows refills from the
            // app.
            val onStockRefill: (() -> Unit)? = if (loginWebSocketService.appStockRefillAllowed) {
                { openAfterSidebar(scope, showStockRefill) }
            } else {
                null
            }
            MenuOrderServiceSidebarMenu(
                mode,
                eventId,
                showSidebar,
                cardEnabled,
                onDeposit,
                onWallet,
                onTableTabs,
                onStockRefill,
                onBack,
                { openAfterSidebar(scope, showSupport) },
                { openAfterSidebar(scope, showMessages) },
                { roleInfoText.value = loginWebSocketService.roleInfoText },
                { openAfterSidebar(scope, showOrders) },
                { openPrepTimes(loginWebSocketService, eventId, scope, showTableOverview) },
                { openTapToPay(scope, tapToPayError, showTapToPaySettings) },
                if (serviceTerminal.possible) {
                    { openServiceTerminal(scope, serviceTerminal) }
                } else {
                    null
                },
                { serviceTerminal.forget() },
                onDishware = if (dishwareAvailable) {
                    { openAfterSidebar(scope, showDishware) }
                } else {
                    null
                }
            )
        }

        // Full-screen scrim during the table check: it swallows taps and the back button until the
        // gate answers or the timeout clears checkingTable.
        if (checkingTable.value) {
            BackHandler { }
            Box(
                Modifier.fillMaxSize()
                    .zIndex(150f)
                    .background(Color.Black.copy(alpha = 0.25f))
                    .pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    Modifier.clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
                    Text("Tisch wird gepr\u00fcft ...", color = Color.White, style = AppFont.subheadline)
                }
            }
        }

        val blockedOrder = tableGateBlockedOrder.value
        // Shown when the gate found an unpaid order for the table; pay, show orders and dismiss
        // each clear it first.
        if (blockedOrder != null) {
            TableGateBlockedOverlay(
                blockedOrder,
                tableDisplay,
                {
                    payBlockingOrder(
                        scope, tableGateBlockedOrder, blockedOrder, loginWebSocketService, singlePayError,
                        paymentSelection, orderForPayment
                    )
                },
                { showOrdersForBlockedTable(scope, tableGateBlockedOrder, showOrders) },
                { tableGateBlockedOrder.value = null },
                Modifier.zIndex(160f)
            )
        }

        val warning = duplicateWarning.value
        if (warning != null) {
            DuplicateOrderOverlay(
                warning.message,
                {
                    // The signature is stored before payment opens, so the same pending items do
                    // not warn again; an empty signature is never stored.
                    if (warning.signature.isNotEmpty()) {
                        dismissedDuplicateSignatures.value = dismissedDuplicateSignatures.value + warning.signature
                    }
                    duplicateWarning.value = null
                    oeffneZahlung(scope, flowRoute, showFlow)
                },
                {
                    showDuplicateOrders(
                        warning, scope, ordersTableFilter, ordersHighlightId, duplicateWarning, showOrders
                    )
                },
                { duplicateWarning.value = null },
                Modifier.zIndex(160f)
            )
        }

        // Reached through proceedAfterTable for a tab table; writing closes the choice before the
        // progress scrim takes over.
        if (showTableTabChoice.value) {
            TableTabChoiceOverlay(
                tableDisplay,
                cartTotal,
                openTable?.openAmount,
                openTable?.orderCount ?: 0,
                {
                    showTableTabChoice.value = false
                    writeOrderToTable(
                        loginWebSocketService, eventId, tableIdentifier, cartTotal, scope, cart, writingToTable,
                        writeRequestCount, ageConfirmedForCart, tableDisplay, activeSwipeLineId, lastTable,
                        tableWritten, writeToTableError
                    )
                },
                { payInsteadOfTab(scope, showTableTabChoice, flowRoute, showFlow) },
                { showTableTabChoice.value = false },
                Modifier.zIndex(160f)
            )
        }

        // Blocks input and back navigation while the tab write waits for Submitted, Failed or the
        // 10 s timeout.
        if (writingToTable.value) {
            BackHandler { }
            Box(
                Modifier.fillMaxSize()
                    .zIndex(150f)
                    .background(Color.Black.copy(alpha = 0.25f))
                    .pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.Center
            ) {
                Column(
                    Modifier.clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
                    Text(
                        "Bestellung wird auf Tisch $tableDisplay geschrieben \u2026",
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        style = AppFont.subheadline
                    )
                }
            }
        }

        val written = tableWritten.value
        // Closing the confirmation also clears the table number, so the next order starts without
        // a table.
        if (written != null) {
            TableWrittenOverlay(
                written.tableDisplay,
                written.orderId,
                openAmountAfterWrite(loginWebSocketService, written),
                written.queuedOffline,
                {
                    tableWritten.value = null
                    tableNumber.value = ""
                },
                { openTableTabsAfterWrite(scope, tableWritten, tableNumber, showTableTabs) },
                Modifier.zIndex(160f)
            )
        }

        // Confirming stores the age check for this cart and runs handleNext again from the start,
        // so the stock clamp runs once more too.
        ageGateOverlay(
            ageGateRequest.value,
            appHints,
            loginWebSocketService,
            { request ->
                continueAfterAgeCheck(
                    scope, ageConfirmedForCart, ageGateRequest, loginWebSocketService, appHints, cart,
                    activeSwipeLineId, stockChangedMessage, tableNumber, flowSkipsTable, eventId, flowRoute,
                    showFlow, tableTabsEnabled, tableIdentifier, checkingTable, flowResetKey, showTableTabChoice,
                    request
                )
            },
            { ageGateRequest.value = null },
            Modifier.zIndex(161f)
        )

        // Active only while the checkout cover is closed. Its callback replaces the cart with the
        // demoted one when any line was reduced, drops a selection whose line is gone and returns
        // the reduced lines.
        CartHoldSync(
            CartStockGuard.holdQuantities(cart.value, loginWebSocketService),
            !showFlow.value,
            { allowed ->
                val result = CartStockGuard.demote(cart.value, allowed)
                if (result.reduced.isNotEmpty()) {
                    cart.value = result.cart
                    if (activeSwipeLineId.value != null &&
                        cart.value.none { it.id == activeSwipeLineId.value }
                    ) {
                        activeSwipeLineId.value = null
                    }
                }
                result.reduced
            },
            Modifier.zIndex(170f)
        )

        // All covers share zIndex 200 and are declared in this order inside the Box.
        FullScreenCover(showFlow.value, zIndex = 200f) {
            CheckoutFlowContent(
                loginWebSocketService, tableTabsEnabled, scope, eventId, tableIdentifier, tableDisplay,
                terminalRelay, flowRoute, flowSkipsTable, showFlow, tableNumber, checkingTable, flowResetKey,
                showTableTabChoice, cart, ageConfirmedForCart, confirmedOrderId, showOrderConfirmed
            )
        }
        // Opened by the payment step's completion, after confirmedOrderId has been set.
        FullScreenCover(showOrderConfirmed.value, zIndex = 200f) {
            OrderConfirmedContent(
                tableDisplay, loginWebSocketService, eventId, confirmedOrderId, cart, tableNumber,
                showOrderConfirmed
            )
        }
        FullScreenCover(showOrders.value, zIndex = 200f) {
            OrdersContent(
                scope, mode, eventId, loginWebSocketService, terminalRelay, showOrders, ordersTableFilter,
                ordersHighlightId, showSidebar, singlePayError, paymentSelection, orderForPayment, orderDetail
            )
        }
        // A non-null orderDetail opens the edit view for that order.
        FullScreenCoverItem(orderDetail.value, zIndex = 200f) { order ->
            OrderDetailContent(eventId, orderDetail, order)
        }
        ServiceTerminalHost(serviceTerminal, eventId)
        FullScreenCover(showTapToPaySettings.value, zIndex = 200f) {
            BackHandler { showTapToPaySettings.value = false }
            TapToPaySettingsView({ showTapToPaySettings.value = false })
        }
        FullScreenCover(showStockRefill.value, zIndex = 200f) {
            StockContent(eventId, showStockRefill)
        }
        // Tables list: a tapped table loads its orders and then opens the combined payment.
        FullScreenCover(showTableTabs.value, zIndex = 200f) {
            TableTabsContent(
                eventId, terminalRelay, scope, showTableTabs, showSidebar, orderDetail, tableNumber
            )
        }
        FullScreenCover(showTableEntry.value, zIndex = 200f) {
            TableEntryContent(
                loginWebSocketService, this@Box, lastTable, eventId, showTableEntry, tableNumber
            )
        }
        FullScreenCover(showDeposit.value, zIndex = 200f) {
            DepositContent(tapToPayAvailable, terminalRelay, showDeposit)
        }
        FullScreenCover(showWallet.value, zIndex = 200f) {
            WalletContent(tapToPayAvailable, showWallet)
        }
        FullScreenCoverItem(orderForPayment.value, zIndex = 200f) { order ->
            PayOrderContent(eventId, terminalRelay, paymentSelection, orderForPayment, stockAlert, order)
        }
        FullScreenCover(showMessages.value, zIndex = 200f) {
            MessagesContent(eventId, showMessages)
        }
        FullScreenCover(showSupport.value, zIndex = 200f) {
            BackHandler { showSupport.value = false }
            SupportView({ showSupport.value = false })
        }
        FullScreenCover(showTableOverview.value, zIndex = 200f) {
            PrepTimesContent(scope, loginWebSocketService, eventId, showTableOverview, showSidebar)
        }
        FullScreenCover(showDishware.value, zIndex = 200f) {
            DishwareContent(loginWebSocketService, eventId, tableNumber, showDishware)
        }
    }

    // The sync report sheet shows while the report is non-empty; dismissing clears the report in
    // the service.
    AppSheet(loginWebSocketService.offlineSyncReport.isNotEmpty(), { loginWebSocketService.clearOfflineSyncReport() }) {
        OfflineSyncContent(loginWebSocketService)
    }

    AppSheetItem(infoItem.value, { infoItem.value = null }) { item ->
        ItemInfoContent(loginWebSocketService, infoVariant, infoItem, item)
    }

    val removeAllId = removeAllLineId.value
    // Looked up by id so the dialog names the line as it is now; a missing line leaves the message
    // empty.
    val removeAllLine = if (removeAllId != null) cart.value.firstOrNull { it.id == removeAllId } else null
    AppAlertDialog(
        removeAllLineId.value != null,
        "Produkt entfernen",
        if (removeAllLine != null) "Alle \"${removeAllLine.displayTitle}\" aus dem Warenkorb entfernen?" else "",
        listOf(
            AlertButton("Abbrechen", AlertButton.Role.Cancel) { removeAllLineId.value = null },
            AlertButton("Produkt entfernen", AlertButton.Role.Destructive) {
                val lineId = removeAllLineId.value
                val line = if (lineId != null) cart.value.firstOrNull { it.id == lineId } else null
                if (line != null) {
                    removeLineCompletely(cart, activeSwipeLineId, line)
                }
                removeAllLineId.value = null
            }
        ),
        { removeAllLineId.value = null }
    )

    AppAlertDialog(
        showClearCart.value,
        "Warenkorb leeren",
        "Wirklich alle Artikel aus dem Warenkorb entfernen?",
        listOf(
            AlertButton("Abbrechen", AlertButton.Role.Cancel) { },
            AlertButton("Alles entfernen", AlertButton.Role.Destructive) {
                // Clearing the cart also clears the age confirmation, through the cart OnChange,
                // whenever the cart was not already empty.
                cart.value = emptyList()
                activeSwipeLineId.value = null
            }
        ),
        { showClearCart.value = false }
    )

    AppAlertDialog(
        roleInfoText.value != null,
        "Hinweis",
        roleInfoText.value ?: "",
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { roleInfoText.value = null }),
        { roleInfoText.value = null }
    )

    // Stock and cancellation alerts write into stockAlert; their orders action opens the list
    // after the sidebar delay.
    StockAndCancelAlerts(
        loginWebSocketService,
        stockAlert,
        { openAfterSidebar(scope, showOrders) },
        { }
    )

    AppAlertDialog(
        stockChangedMessage.value != null,
        "Bestand ge\u00e4ndert",
        stockChangedMessage.value,
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { stockChangedMessage.value = null }),
        { stockChangedMessage.value = null }
    )

    AppAlertDialog(
        singlePayError.value != null,
        "Einzeln bezahlen nicht m\u00f6glich",
        singlePayError.value,
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { singlePayError.value = null }),
        { singlePayError.value = null }
    )

    // This dialog follows the service state directly, so it stays until resetMarkPaidState is
    // called by OK, dismissal or «Bestellungen öffnen».
    val markPaidFailure = loginWebSocketService.markPaidState as? MarkPaidState.Failed
    AppAlertDialog(
        markPaidFailure != null,
        "Bezahlung nicht gespeichert",
        if (markPaidFailure != null) {
            markPaidFailure.message + "\n\nDie Bestellung ist weiterhin offen und muss erneut abgeschlossen werden."
        } else {
            ""
        },
        listOf(
            AlertButton(
                "Bestellungen \u00f6ffnen",
                onClick = { openOrdersAfterMarkPaidFailure(loginWebSocketService, scope, showOrders) }
            ),
            AlertButton("OK", AlertButton.Role.Cancel) { loginWebSocketService.resetMarkPaidState() }
        ),
        { loginWebSocketService.resetMarkPaidState() }
    )

    AppAlertDialog(
        tapToPayError.value != null,
        "Tap to Pay nicht m\u00f6glich",
        tapToPayError.value ?: "",
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { tapToPayError.value = null }),
        { tapToPayError.value = null }
    )

    AppAlertDialog(
        writeToTableError.value != null,
        "Nicht auf den Tisch geschrieben",
        writeToTableError.value ?: "",
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { writeToTableError.value = null }),
        { writeToTableError.value = null }
    )
}

// Cart edit helpers (add, remove, increment, quantity, notes and variant changes), the tap
// handling, and the callbacks of the menu order screen.
private fun handleTap(
    sheet: MutableState<MenuItemModel?>,
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    model: MenuItemModel,
) {
    // A sold-out item gives a warning haptic and adds nothing; an item with variants opens the
    // picker instead of being added.
    if (model.isEffectivelySoldOut) {
        Haptics.warning()
        return
    }
    if (model.hasVariants) {
        sheet.value = model
        return
    }
    if (model.isEffectivelySoldOut) return
    addToCart(service, cart, selectedId, model, null)
}

private fun addMultiVariant(
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    selections: List<MenuItemModel>,
    model: MenuItemModel,
) {
    // When makeMultiVariantCombo returns null, nothing is added and no haptic plays.
    val combo = makeMultiVariantCombo(selections) ?: return

    // Stock is checked against the combo's own item id, not the parent's.
    if (!CartStockGuard.canAddOne(combo.itemId, cart.value, service)) return

    Haptics.medium()

    // Matching uses the combo's id and name under this parent, so picking the same selection twice
    // raises one line.
    val existingIndex = cart.value.indexOfFirst { line ->
        line.item.itemId == combo.itemId &&
            line.parentName == model.displayName &&
            line.item.name == combo.name
    }

    if (existingIndex >= 0) {
        val current = cart.value.toMutableList()
        current[existingIndex] = current[existingIndex].copy(quantity = current[existingIndex].quantity + 1)
        cart.value = current
        selectedId.value = current[existingIndex].id
        return
    }

    val line = CartLine(
        item = combo,
        parentName = model.displayName,
        parent = model,
        quantity = 1,
    )
    cart.value = cart.value + line
    selectedId.value = line.id
}

private fun removeLine(
    scope: CoroutineScope,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
) {
    // Takes one unit away; a line at quantity 1 is removed and its selection cleared. The two
    // heavy haptics, 80 ms apart, play even when only the quantity drops.
    val index = cart.value.indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    Haptics.heavy()
    scope.launch {
        delay(80)
        Haptics.heavy()
    }
    val current = cart.value.toMutableList()
    // Decrementing leaves the selection as it is.
    if (current[index].quantity > 1) {
        current[index] = current[index].copy(quantity = current[index].quantity - 1)
        cart.value = current
        return
    }
    current.removeAt(index)
    cart.value = current
    if (selectedId.value == line.id) selectedId.value = null
}

private fun removeLineCompletely(
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
) {
    // Removes the whole line whatever its quantity; the «Produkt entfernen» dialog uses it.
    val index = cart.value.indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    val current = cart.value.toMutableList()
    current.removeAt(index)
    cart.value = current
    if (selectedId.value == line.id) selectedId.value = null
}

private fun incrementLine(
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
) {
    val index = cart.value.indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    // Lines with an orderItemId skip the stock check; new lines need CartStockGuard to allow one
    // more of that item.
    if (cart.value[index].orderItemId == null &&
        !CartStockGuard.canAddOne(cart.value[index].item.itemId, cart.value, service)
    ) {
        return
    }

    Haptics.medium()
    val current = cart.value.toMutableList()
    current[index] = current[index].copy(quantity = current[index].quantity + 1)
    cart.value = current
    selectedId.value = current[index].id
}

private fun applyVariantCombo(
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
    value: Int,
    selections: List<MenuItemModel>,
    notes: String,
) {
    // Moves some or all units of a line to another variant combination and notes. When combo and
    // trimmed notes equal the line's current ones, only the selection changes.
    val sourceIndex = cart.value.indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    val combo = makeMultiVariantCombo(selections) ?: return
    val trimmedNotes = notes.trim()
    if (
        combo.itemId == cart.value[sourceIndex].item.itemId &&
        combo.name == cart.value[sourceIndex].item.name &&
        trimmedNotes == cart.value[sourceIndex].notes
    ) {
        selectedId.value = cart.value[sourceIndex].id
        return
    }
    // The moved count is clamped to 1..quantity: on a line of 5, value 2 moves 2 and keeps 3,
    // value 0 moves 1, value 9 moves 5 and empties the source.
    val transferred = max(1, min(value, cart.value[sourceIndex].quantity))
    Haptics.light()

    val current = cart.value.toMutableList()
    val parentName = current[sourceIndex].parentName
    val parent = current[sourceIndex].parent
    current[sourceIndex] = current[sourceIndex].copy(quantity = current[sourceIndex].quantity - transferred)

    // An emptied source is removed before the target search, so the indices below refer to the
    // shortened list.
    if (current[sourceIndex].quantity <= 0) {
        current.removeAt(sourceIndex)
    }

    // The target must match combo id, combo name, parent name and notes; otherwise a new line with
    // a new id is added at the end.
    val targetIndex = current.indexOfFirst {
        it.item.itemId == combo.itemId &&
            it.item.name == combo.name &&
            it.parentName == parentName &&
            it.notes == trimmedNotes
    }
    if (targetIndex >= 0) {
        current[targetIndex] = current[targetIndex].copy(quantity = current[targetIndex].quantity + transferred)
        selectedId.value = current[targetIndex].id
    } else {
        val line = CartLine(combo, parentName, parent, transferred, trimmedNotes)
        current += line
        selectedId.value = line.id
    }
    cart.value = current
}

private fun applyNotes(
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
    value: Int,
    notes: String,
) {
    // Changes the notes of some or all units of a line. Units are merged into another line with
    // the same item, parent and notes when one exists.
    val sourceIndex = cart.value.indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    val trimmedNotes = notes.trim()
    // Clamped as in applyVariantCombo: value 2 on a line of 5 gives 2 units their new notes.
    val transferred = max(1, min(value, cart.value[sourceIndex].quantity))
    // Unchanged notes only select the line, even if value asks for fewer units.
    if (trimmedNotes == cart.value[sourceIndex].notes) {
        selectedId.value = cart.value[sourceIndex].id
        return
    }
    // The whole line is affected: only its notes change.
    if (transferred >= cart.value[sourceIndex].quantity) {
        // Editing in place keeps the line's id, so the selection and any open overlay still find
        // it.
        val current = cart.value.toMutableList()
        current[sourceIndex] = current[sourceIndex].copy(notes = trimmedNotes)
        cart.value = current
        selectedId.value = current[sourceIndex].id
        return
    }

    val current = cart.value.toMutableList()
    val item = current[sourceIndex].item
    val parentName = current[sourceIndex].parentName
    val parent = current[sourceIndex].parent
    // The source keeps at least one unit here, since transferred is below its quantity.
    current[sourceIndex] = current[sourceIndex].copy(quantity = current[sourceIndex].quantity - transferred)

    // Example: 2 of 5 units get note X; if another line of the same item and parent already has X,
    // they join it, leaving 3 on the source.
    val targetIndex = current.indexOfFirst {
        it.id != line.id &&
            it.item.itemId == item.itemId &&
            it.item.name == item.name &&
            it.parentName == parentName &&
            it.notes == trimmedNotes
    }
    if (targetIndex >= 0) {
        current[targetIndex] = current[targetIndex].copy(quantity = current[targetIndex].quantity + transferred)
        selectedId.value = current[targetIndex].id
    } else {
        val newLine = CartLine(item, parentName, parent, transferred, trimmedNotes)
        current += newLine
        selectedId.value = newLine.id
    }
    cart.value = current
}

private fun setQuantity(
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    line: CartLine,
    proposed: Int,
) {
    val index = cart.value.indexOfFirst { it.id == line.id }.takeIf { it >= 0 } ?: return
    // Input is clamped to 1..99: 0 becomes 1, 150 becomes 99.
    val requested = max(1, min(99, proposed))
    // A null maxQuantity means no stock limit. Over the limit the warning haptic plays and the
    // quantity becomes the limit, but at least 1: limit 3 turns 5 into 3, limit 0 gives 1.
    val maximum = CartStockGuard.maxQuantity(cart.value[index], cart.value, service)
    val value = if (maximum != null && requested > maximum) {
        Haptics.warning()
        max(1, maximum)
    } else {
        requested
    }
    val current = cart.value.toMutableList()
    current[index] = current[index].copy(quantity = value)
    cart.value = current
    selectedId.value = current[index].id
}

private fun armVariantTapBlocker(scope: CoroutineScope, blocker: MutableState<Boolean>) {
    // Raises the tap-swallowing box in MenuOrderView and lowers it 350 ms later, so taps are
    // ignored for that time after the picker closes.
    blocker.value = true
    scope.launch {
        delay(350)
        blocker.value = false
    }
}

// Order-question chip; a tap opens the unread questions.
@Composable
private fun orderQuestionsEntry(
    cart: List<CartLine>,
    service: LoginWebSocketService,
    questionsOpen: MutableState<Boolean>,
) {
    // Remembered per service; the click calls openUnreadOrderQuestions and then shows Messages.
    val onClick = remember(service) {
        {
            openUnreadOrderQuestions(service)
            questionsOpen.value = true
        }
    }
    OrderQuestionChip(cart, onClick)
}

// Limit check for the variant list; reads the cart state on every call.
private fun isVariantAtLimit(
    cart: MutableState<List<CartLine>>,
    service: LoginWebSocketService,
): (MenuItemModel) -> Boolean = {
    CartStockGuard.isAtLimit(it, cart.value, service)
}

// Variant-picker add callback, capturing the picker's parent item.
private fun addVariantAndClose(
    parent: MenuItemModel?,
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    variantPicker: MutableState<MenuItemModel?>,
    scope: CoroutineScope,
    tapBlocker: MutableState<Boolean>,
): (MenuItemModel) -> Unit = { variant ->
    addToCart(service, cart, selectedId, variant, parent)
    variantPicker.value = null
    armVariantTapBlocker(scope, tapBlocker)
}


// Multi-variant add callback, capturing the picker's parent item.
private fun addMultiVariantAndClose(
    parent: MenuItemModel,
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    variantPicker: MutableState<MenuItemModel?>,
    scope: CoroutineScope,
    tapBlocker: MutableState<Boolean>,
): (List<MenuItemModel>) -> Unit = { selections ->
    addMultiVariant(service, cart, selectedId, selections, parent)
    variantPicker.value = null
    armVariantTapBlocker(scope, tapBlocker)
}

// Limit check for menu items; reads the cart state on every call.
private fun isItemAtLimit(
    cart: MutableState<List<CartLine>>,
    service: LoginWebSocketService,
): (MenuItemModel) -> Boolean = {
    CartStockGuard.isAtLimit(it, cart.value, service)
}



// ── Aktionen und Abdeckungen des Bestellbildschirms ──

/** Opens [flag] 350 ms later, once the sidebar (or the notice that offered it) has closed. */
private fun openAfterSidebar(scope: CoroutineScope, flag: MutableState<Boolean>) {
    scope.launch {
        delay(350)
        flag.value = true
    }
}

/** Zubereitungszeiten: Statistik neu laden, dann die Ansicht nach dem Schliessen der Sidebar öffnen. */
private fun openPrepTimes(
    service: LoginWebSocketService,
    eventId: Int,
    scope: CoroutineScope,
    showPrepTimes: MutableState<Boolean>,
) {
    // Stats are requested at once, so they can be loading while the sidebar closes.
    service.loadItemPrepStats(eventId)
    openAfterSidebar(scope, showPrepTimes)
}

/** Kartenterminal-Einstellungen der Service-Station, nach dem Schliessen der Sidebar. */
private fun openServiceTerminal(scope: CoroutineScope, terminal: ServiceTerminalState) {
    // Same 350 ms delay as openAfterSidebar before terminal.open().
    scope.launch {
        delay(350)
        terminal.open()
    }
}

/** Öffnet den Bestellablauf beim Bezahlen (die Tischnummer steht fest). */
internal fun oeffneZahlung(
    scope: CoroutineScope,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
) {
    // Reached from the gate result, the offline and timeout fallbacks, the duplicate warning and
    // the tab choice; each lands on the payment step.
    flowRoute.value = CheckoutFlowRoute.payment
    showFlow.value = true
}

/** Öffnet den Bestellablauf bei der Tischnummer; Tische und offene Tabs werden dafür geladen. */
private fun openTablePicker(
    service: LoginWebSocketService,
    eventId: Int,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
) {
    // Loads tables and open tabs when connected, then opens the cover on the table step.
    loadTableTabsData(service)
    flowRoute.value = CheckoutFlowRoute.table
    showFlow.value = true
}

/** Ob die sperrende Bestellung noch offen ist; die aktuelle Kopie im Dienst gilt vor der aus der Prüfung. */
private fun istNochOffen(service: LoginWebSocketService, order: ServerOrderModel): Boolean =
    (service.orders.firstOrNull { it.id == order.id } ?: order).isUnpaid

/**
 * Warnung, wenn Artikel des Warenkorbs am selben Tisch schon bestellt und noch nicht ausgeliefert
 * sind (jüngste zuerst, höchstens fünf gezeigt). Eine Warnung, die mit derselben Signatur schon
 * weggeklickt wurde, kommt nicht wieder.
 */
private fun findDuplicateOrderWarning(
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    dismissed: MutableState<Set<String>>,
    tableId: String,
): DuplicateOrderWarning? {
    // Matching is by item id only, so a cart line and an order item match whatever their variant
    // label or notes.
    val itemIds = cart.value.map { it.item.itemId }.toSet()
    val key = TableJSON.normalizedTableNumber(tableId)
    // An empty cart or a table number that normalizes to empty gives no warning.
    if (itemIds.isEmpty() || key.isEmpty()) return null
    // One clock reading serves all entries, so their ages in minutes are consistent.
    val now = System.currentTimeMillis()
    // Cancelled orders and served items are left out; each remaining matching item becomes one
    // entry. Ages are floored whole minutes, at least 0: 125 s ago gives 2, a null creation time
    // gives 0. Average prep time rounds up: 61 s gives 2 minutes, 60 s gives 1. Sorting by age
    // puts the newest first.
    val entries = service.orders
        .filter { !it.isCancelled && TableJSON.normalizedTableNumber(it.tableId) == key }
        .flatMap { order ->
            order.items
                .filter { it.itemId in itemIds && it.prepStatus != PrepStatus.served }
                .map { item ->
                    DuplicateOrderWarning.Entry(
                        id = item.id,
                        orderId = order.id,
                        name = item.variantLabel ?: item.itemName,
                        quantity = item.quantity,
                        minutesAgo = order.createdAt?.let { ((now - it.time) / 60_000L).toInt().coerceAtLeast(0) } ?: 0,
                        prepStatus = item.prepStatus,
                        averageMinutes = service.itemPrepStats[item.itemId]?.let { (it.averageSeconds + 59) / 60 },
                    )
                }
        }
        .sortedBy { it.minutesAgo }
    if (entries.isEmpty()) return null
    // Sorted item ids joined by commas, e.g. items 12, 3, 7 give "3,7,12"; any new or served item
    // changes it, so a dismissed warning returns when the pending set changes.
    val signature = entries.map { it.id }.sorted().joinToString(",")
    if (signature in dismissed.value) return null
    // Seven entries show five and report two hidden.
    val shown = entries.take(5)
    return DuplicateOrderWarning(
        tableDisplay = if (key == "9999") "Theke" else key,
        tableId = key,
        entries = shown,
        hiddenCount = entries.size - shown.size,
        signature = signature,
    )
}

private fun itemAtLimit(service: LoginWebSocketService, cart: MutableState<List<CartLine>>, item: MenuItemModel): Boolean =
    isItemAtLimit(cart, service)(item)

private fun addVariant(
    parent: MenuItemModel,
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    variantPicker: MutableState<MenuItemModel?>,
    scope: CoroutineScope,
    tapBlocker: MutableState<Boolean>,
    chosen: MenuItemModel,
) = addVariantAndClose(parent, service, cart, selectedId, variantPicker, scope, tapBlocker)(chosen)

private fun addVariants(
    parent: MenuItemModel,
    service: LoginWebSocketService,
    cart: MutableState<List<CartLine>>,
    selectedId: MutableState<UUID?>,
    variantPicker: MutableState<MenuItemModel?>,
    scope: CoroutineScope,
    tapBlocker: MutableState<Boolean>,
    chosen: List<MenuItemModel>,
) = addMultiVariantAndClose(parent, service, cart, selectedId, variantPicker, scope, tapBlocker)(chosen)

/** Langes Drücken auf eine Variante: Overlay schliessen und die Artikel-Info der Variante zeigen. */
private fun showVariantInfo(
    parent: MenuItemModel,
    scope: CoroutineScope,
    variantPicker: MutableState<MenuItemModel?>,
    tapBlocker: MutableState<Boolean>,
    infoItem: MutableState<MenuItemModel?>,
    infoVariant: MutableState<MenuItemModel?>,
    variant: MenuItemModel,
) {
    // The picker closes and the tap blocker is armed first; the info sheet then opens with the
    // parent as its item and the variant shown through infoVariant.
    variantPicker.value = null
    armVariantTapBlocker(scope, tapBlocker)
    infoVariant.value = variant
    infoItem.value = parent
}

/** Tisch gesperrt: die offene Bestellung gleich kassieren – ausser ein anderes Gerät hält sie. */
private fun payBlockingOrder(
    scope: CoroutineScope,
    tableGateBlockedOrder: MutableState<ServerOrderModel?>,
    blockedOrder: ServerOrderModel,
    service: LoginWebSocketService,
    singlePayError: MutableState<String?>,
    paymentSelection: MutableState<List<Int>>,
    orderForPayment: MutableState<ServerOrderModel?>,
) {
    // The blocked overlay closes in every case. The service's current copy of the order wins over
    // the gate's copy, so a claim made since the check is seen.
    tableGateBlockedOrder.value = null
    val current = service.orders.firstOrNull { it.id == blockedOrder.id } ?: blockedOrder
    val me = service.activeUser?.employeeId ?: service.scannedUser?.employeeId
    // isLockedFor(me) decides whether another claim blocks this user; if so, only the error dialog
    // appears, naming the claimer or "ein anderes Gerät".
    if (current.payment.isLockedFor(me)) {
        val name = current.payment.claimedByName?.takeIf { it.isNotBlank() } ?: "ein anderes Gerät"
        singlePayError.value = "Die Bestellung #${current.id} wird gerade von $name kassiert."
        return
    }
    // An empty selection makes PayOrderContent open payment for the whole order.
    scope.launch {
        delay(350)
        paymentSelection.value = emptyList()
        orderForPayment.value = current
    }
}

private fun showOrdersForBlockedTable(
    scope: CoroutineScope,
    tableGateBlockedOrder: MutableState<ServerOrderModel?>,
    showOrders: MutableState<Boolean>,
) {
    tableGateBlockedOrder.value = null
    openAfterSidebar(scope, showOrders)
}

/** Doppelbestellung: die Bestellungen des Tisches zeigen, die erste betroffene hervorgehoben. */
private fun showDuplicateOrders(
    warning: DuplicateOrderWarning,
    scope: CoroutineScope,
    ordersTableFilter: MutableState<String?>,
    ordersHighlightId: MutableState<Int?>,
    duplicateWarning: MutableState<DuplicateOrderWarning?>,
    showOrders: MutableState<Boolean>,
) {
    // A blank tableId means no table filter; the first of the warning's order ids is highlighted.
    duplicateWarning.value = null
    ordersTableFilter.value = warning.tableId.ifEmpty { null }
    ordersHighlightId.value = warning.orderIds.firstOrNull()
    openAfterSidebar(scope, showOrders)
}

/** Statt auf den Tisch-Tab zu schreiben gleich kassieren. */
private fun payInsteadOfTab(
    scope: CoroutineScope,
    showTableTabChoice: MutableState<Boolean>,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
) {
    // The choice overlay closes first; payment opens 200 ms later.
    showTableTabChoice.value = false
    scope.launch {
        delay(200)
        oeffneZahlung(scope, flowRoute, showFlow)
    }
}

/** Nach dem Schreiben auf den Tisch: die Tisch-Tabs öffnen. */
private fun openTableTabsAfterWrite(
    scope: CoroutineScope,
    tableWritten: MutableState<TableWrittenInfo?>,
    tableNumber: MutableState<String>,
    showTableTabs: MutableState<Boolean>,
) {
    // Clears the written overlay and the table number before the tabs list opens.
    tableWritten.value = null
    tableNumber.value = ""
    openAfterSidebar(scope, showTableTabs)
}

/** Alter bestätigt: die Bestätigung gilt für diesen Warenkorb, dann geht es mit «Weiter» weiter. */
private fun continueAfterAgeCheck(
    scope: CoroutineScope,
    ageConfirmedForCart: MutableState<AgeCheckConfirmation?>,
    ageGateRequest: MutableState<AgeGateRequest?>,
    service: LoginWebSocketService,
    appHints: AppHintsModel?,
    cart: MutableState<List<CartLine>>,
    activeSwipeLineId: MutableState<UUID?>,
    stockChangedMessage: MutableState<String?>,
    tableNumber: MutableState<String>,
    flowSkipsTable: MutableState<Boolean>,
    eventId: Int,
    flowRoute: MutableState<CheckoutFlowRoute>,
    showFlow: MutableState<Boolean>,
    tableTabsEnabled: Boolean,
    tableIdentifier: String,
    checkingTable: MutableState<Boolean>,
    flowResetKey: MutableState<Int>,
    showTableTabChoice: MutableState<Boolean>,
    request: AgeGateRequest,
) {
    // The confirmation is set before handleNext runs again, so the age gate sees it; handleNext
    // runs 200 ms after the request is cleared.
    ageConfirmedForCart.value = AgeCheckConfirmation(request.level)
    ageGateRequest.value = null
    scope.launch {
        delay(200)
        handleNext(
            service, appHints, cart, activeSwipeLineId, stockChangedMessage, ageConfirmedForCart, ageGateRequest,
            tableNumber, flowSkipsTable, eventId, flowRoute, showFlow, tableTabsEnabled, tableIdentifier, scope,
            checkingTable, flowResetKey, showTableTabChoice,
        )
    }
}

private fun openOrdersAfterMarkPaidFailure(
    service: LoginWebSocketService,
    scope: CoroutineScope,
    showOrders: MutableState<Boolean>,
) {
    // Resets the failure state, which also closes the failure dialog, before the orders list
    // opens.
    service.resetMarkPaidState()
    openAfterSidebar(scope, showOrders)
}

/**
 * Der Bestellablauf: zuerst die Tischnummer, dann die Zahlung des Warenkorbs. Nach dem Abschluss
 * schliesst der Ablauf und die Bestätigung zeigt die bezahlte Bestellung.
 */
@Composable
private fun CheckoutFlowContent(
    service: LoginWebSocketService,
    tableTabsEnabled: Boolean,
    scope: CoroutineScope,
    eventId: Int,
    tableIdentifier: String,
    tableDisplay: String,
    terminalRelay: BarRelaySocket?,
    flowRoute: MutableState<CheckoutFlowRoute>,
    flowSkipsTable: MutableState<Boolean>,
    showFlow: MutableState<Boolean>,
    tableNumber: MutableState<String>,
    checkingTable: MutableState<Boolean>,
    flowResetKey: MutableState<Int>,
    showTableTabChoice: MutableState<Boolean>,
    cart: MutableState<List<CartLine>>,
    ageConfirmedForCart: MutableState<AgeCheckConfirmation?>,
    confirmedOrderId: MutableState<Int>,
    showOrderConfirmed: MutableState<Boolean>,
) {
    // Closing resets the skip flag and the route, so the next opening starts at the table step
    // unless a helper sets payment first.
    val close = {
        showFlow.value = false
        flowSkipsTable.value = false
        flowRoute.value = CheckoutFlowRoute.table
    }
    when (flowRoute.value) {
        CheckoutFlowRoute.table -> TableNumberEntry(
            initial = tableNumber.value,
            onCancel = close,
            onConfirm = { entered ->
                tableNumber.value = entered
                // "Weiter" without a table number opened this step (flowSkipsTable): continue to the
                // checkout; otherwise only the table is set.
                val proceed = flowSkipsTable.value
                // The cover closes for the table check; the gate reopens it at the payment step.
                showFlow.value = false
                flowSkipsTable.value = false
                if (proceed) proceedAfterTable(
                    tableTabsEnabled, TableJSON.normalizedTableNumber(entered), service, eventId, scope, tableNumber,
                    flowRoute, showFlow, checkingTable, flowResetKey, showTableTabChoice,
                )
            },
        )
        // orderId 0 and a null order mean a new order from the cart; on completion its id goes to
        // the paid confirmation cover.
        CheckoutFlowRoute.payment -> PaymentView(
            barId = eventId,
            tableId = tableIdentifier,
            tableDisplay = tableDisplay,
            cart = cart.value,
            orderId = 0,
            order = null,
            onCancel = close,
            onResumed = { _, orderId ->
                confirmedOrderId.value = orderId
                close()
                showOrderConfirmed.value = true
            },
            screen = terminalRelay,
            ageCheck = ageConfirmedForCart.value,
        )
    }
}

/** Tischnummer eingeben (Ziffern, bis 4 Stellen); «Theke» steht für die Nummer 9999. */
@Composable
private fun TableNumberEntry(initial: String, onCancel: () -> Unit, onConfirm: (String) -> Unit) {
    // Remembered once, so a later change to initial does not overwrite what is being typed.
    val text = remember { mutableStateOf(initial.trim()) }
    BackHandler(onBack = onCancel)
    Column(Modifier.fillMaxSize().background(Color.systemBackground)) {
        Box(Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding()) {
            PaymentPageHeader("Tisch", onCancel)
        }
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text.value.ifEmpty { "–" }.let { if (it == "9999") "Theke" else it },
                style = AppFont.system(44, FontWeight.Bold).monospacedDigit(),
                color = Color.label,
            )
            NumericKeypad(Modifier.widthIn(max = 320.dp).fillMaxWidth().weight(1f)) { key ->
                when (key) {
                    is NumericKeypadKey.Digit -> if (text.value.length < 4 || text.value == "9999") {
                        Haptics.selection()
                        // Digits append up to four. After "9999", which the Theke button sets, a
                        // digit starts a new number: "9999" then 5 gives "5", "123" then 4 gives
                        // "1234", and a fifth digit is ignored.
                        text.value = if (text.value == "9999") key.d else text.value + key.d
                    }
                    NumericKeypadKey.Backspace -> text.value = text.value.dropLast(1)
                    NumericKeypadKey.Clear -> text.value = ""
                }
            }
            Row(Modifier.widthIn(max = 320.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color.systemGray.copy(alpha = 0.2f))
                        .clickable(remember { MutableInteractionSource() }, null) { text.value = "9999" }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("Theke", style = AppFont.body, color = Color.label) }
                // «Weiter» is disabled while nothing is entered, so onConfirm never receives an
                // empty string.
                val enabled = text.value.isNotEmpty()
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                        .background(if (enabled) Color.accentColor else Color.accentColor.copy(alpha = 0.4f))
                        .clickable(remember { MutableInteractionSource() }, null, enabled = enabled) { onConfirm(text.value) }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) { Text("Weiter", style = AppFont.body.bold(), color = Color.White) }
            }
        }
    }
}

/** Bestätigung nach dem Bezahlen: Bestellnummer, Tisch, Quittung als QR und «Neue Bestellung». */
@Composable
private fun OrderConfirmedContent(
    tableDisplay: String,
    service: LoginWebSocketService,
    eventId: Int,
    confirmedOrderId: MutableState<Int>,
    cart: MutableState<List<CartLine>>,
    tableNumber: MutableState<String>,
    showOrderConfirmed: MutableState<Boolean>,
) {
    val showReceipt = remember { mutableStateOf(false) }
    // «Neue Bestellung» and back both clear the cart and table number and close the cover.
    val newOrder = {
        cart.value = emptyList()
        tableNumber.value = ""
        showOrderConfirmed.value = false
    }
    // While open, the receipt view replaces the whole content; it needs an order id above 0.
    if (showReceipt.value && confirmedOrderId.value > 0) {
        ReceiptQRView(orderId = confirmedOrderId.value, onClose = { showReceipt.value = false })
        return
    }
    BackHandler(onBack = newOrder)
    Column(
        Modifier.fillMaxSize().background(Color.systemBackground).statusBarsPadding().navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SymbolIcon("checkmark.circle.fill", size = 72.dp, tint = Color.systemGreen)
        Text("Bezahlt", style = AppFont.title.bold(), color = Color.label)
        if (confirmedOrderId.value > 0) {
            Text("Bestellung #${confirmedOrderId.value}", style = AppFont.headline, color = Color.secondaryLabel)
        }
        if (tableDisplay.isNotEmpty()) Text("Tisch $tableDisplay", style = AppFont.subheadline, color = Color.secondaryLabel)
        if (confirmedOrderId.value > 0) {
            Box(
                Modifier.widthIn(max = 360.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.secondarySystemBackground)
                    .clickable(remember { MutableInteractionSource() }, null) { showReceipt.value = true }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Quittung (QR)", style = AppFont.body, color = Color.accentColor) }
        }
        Box(
            Modifier.widthIn(max = 360.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.accentColor)
                .clickable(remember { MutableInteractionSource() }, null) { newOrder() }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) { Text("Neue Bestellung", style = AppFont.headline, color = Color.White) }
    }
}

/** Bestellungen der Veranstaltung (gefiltert auf einen Tisch); «Bezahlen» öffnet die Zahlung der Bestellung. */
@Composable
private fun OrdersContent(
    scope: CoroutineScope,
    mode: StaffMode,
    eventId: Int,
    service: LoginWebSocketService,
    terminalRelay: BarRelaySocket?,
    showOrders: MutableState<Boolean>,
    ordersTableFilter: MutableState<String?>,
    ordersHighlightId: MutableState<Int?>,
    showSidebar: MutableState<Boolean>,
    singlePayError: MutableState<String?>,
    paymentSelection: MutableState<List<Int>>,
    orderForPayment: MutableState<ServerOrderModel?>,
    orderDetail: MutableState<ServerOrderModel?>,
) {
    // close resets the table filter and highlight, so the next opening from the sidebar shows all
    // orders unfiltered.
    val close = {
        showOrders.value = false
        ordersTableFilter.value = null
        ordersHighlightId.value = null
    }
    // Closing returns to the sidebar; an edit opens once the list has closed.
    val back = {
        close()
        scope.launch { closeOrdersAfterDelay(showSidebar) }
        Unit
    }
    BackHandler(onBack = back)
    OrdersListView(
        eventId = eventId,
        fixedTableId = ordersTableFilter.value,
        focusOrderId = ordersHighlightId.value,
        focusOrderTable = ordersTableFilter.value,
        onClose = back,
        onResumePayment = { order ->
            close()
            scope.launch {
                // Payment opens 350 ms after the list closes, with an empty selection, i.e. for
                // the whole order.
                delay(350)
                paymentSelection.value = emptyList()
                orderForPayment.value = order
            }
        },
        onEditOrder = { order ->
            close()
            scope.launch { editOrderDelay(order, orderDetail) }
        },
        relay = terminalRelay,
    )
}

@Composable
private fun OrderDetailContent(eventId: Int, orderDetail: MutableState<ServerOrderModel?>, order: ServerOrderModel) {
    BackHandler { orderDetail.value = null }
    // Back, close and save all clear orderDetail, which closes the cover.
    EditOrderView(eventId, order, onClose = { orderDetail.value = null }, onSaved = { orderDetail.value = null })
}

/** Zahlung einer bestehenden Bestellung (ganz oder die gewählten Positionen). */
@Composable
private fun PayOrderContent(
    eventId: Int,
    terminalRelay: BarRelaySocket?,
    paymentSelection: MutableState<List<Int>>,
    orderForPayment: MutableState<ServerOrderModel?>,
    stockAlert: MutableState<String?>,
    order: ServerOrderModel,
) {
    val service = LocalLoginService.current
    val close = {
        orderForPayment.value = null
        paymentSelection.value = emptyList()
    }
    // Back is swallowed here; only the payment view's own cancel or completion closes this cover.
    BackHandler {}
    key(order.id) {
        // Computed once per order id: the order's lines tagged with its id, filtered to
        // paymentSelection when that is non-empty, e.g. selection [12, 15] keeps order items 12
        // and 15. A later selection change does not recompute.
        val lines = remember(order.id) {
            val all = cartFromOrder(order, service.menuData).map { it.copy(orderId = order.id) }
            val selected = paymentSelection.value
            if (selected.isEmpty()) all else all.filter { it.orderItemId in selected }
        }
        PaymentView(
            barId = eventId,
            tableId = order.tableId?.trim().orEmpty(),
            tableDisplay = order.tableId?.trim()?.let { if (it == "9999") "Theke" else it }.orEmpty(),
            cart = lines,
            orderId = order.id,
            order = order,
            onCancel = close,
            onResumed = { _, _ -> close() },
            screen = terminalRelay,
        )
    }
}

@Composable
private fun ItemInfoContent(
    service: LoginWebSocketService,
    infoVariant: MutableState<MenuItemModel?>,
    infoItem: MutableState<MenuItemModel?>,
    item: MenuItemModel,
) {
    // A long-pressed variant is shown instead of its parent; closing clears both.
    val shown = infoVariant.value ?: item
    MenuItemDetailView(
        item = shown,
        stat = service.itemPrepStats[shown.itemId],
        itemPrepStats = service.itemPrepStats,
        selectedCount = null,
        onClose = {
            infoItem.value = null
            infoVariant.value = null
        },
    )
}

@Composable
private fun StockContent(eventId: Int, showStockRefill: MutableState<Boolean>) {
    BackHandler { showStockRefill.value = false }
    StockView(eventId, { showStockRefill.value = false }, true)
}

@Composable
private fun DepositContent(tapToPayAvailable: Boolean, terminalRelay: BarRelaySocket?, showDeposit: MutableState<Boolean>) {
    BackHandler { showDeposit.value = false }
    DepositReturnView(tapToPayAvailable, terminalRelay) { showDeposit.value = false }
}

@Composable
private fun WalletContent(tapToPayAvailable: Boolean, showWallet: MutableState<Boolean>) {
    WalletView(isEmployeeMode = tapToPayAvailable) { showWallet.value = false }
}

@Composable
private fun MessagesContent(eventId: Int, showMessages: MutableState<Boolean>) {
    BackHandler { showMessages.value = false }
    MessagesView(eventId, onClose = { showMessages.value = false })
}

@Composable
private fun PrepTimesContent(
    scope: CoroutineScope,
    service: LoginWebSocketService,
    eventId: Int,
    showPrepTimes: MutableState<Boolean>,
    showSidebar: MutableState<Boolean>,
) {
    // Closing returns to the sidebar the view was opened from.
    val close = {
        showPrepTimes.value = false
        scope.launch { closePrepTimesSidebar(showSidebar) }
        Unit
    }
    BackHandler(onBack = close)
    // Refresh requests prep stats for this event again; back and close share one lambda that also
    // calls closePrepTimesSidebar.
    PrepTimesView(
        menuData = service.menuData,
        itemPrepStats = service.itemPrepStats,
        onClose = close,
        onRefresh = { service.loadItemPrepStats(eventId) },
    )
}

/** Geschirr für einen Tisch bestellen: eine Bestellung mit der Notiz «Geschirr» an die Stationen. */
@Composable
private fun DishwareContent(
    service: LoginWebSocketService,
    eventId: Int,
    tableNumber: MutableState<String>,
    showDishware: MutableState<Boolean>,
) {
    BackHandler { showDishware.value = false }
    // On submit the chosen table becomes the screen's table number and an order with notes
    // "Geschirr" and notifyStations is sent for the given amount. The cover closes at once,
    // without waiting for the result.
    DishwareOrderView(
        items = service.menuData?.dishware.orEmpty(),
        tableLabel = tableNumber.value.trim(),
        onClose = { showDishware.value = false },
        onSubmit = { table, lines, euros ->
            tableNumber.value = table
            val employeeId = service.activeUser?.employeeId ?: service.scannedUser?.employeeId
            service.submitOrder(eventId, employeeId, table, euros, lines, notes = "Geschirr", notifyStations = true)
            showDishware.value = false
            Haptics.success()
        },
    )
}

@Composable
private fun OfflineSyncContent(service: LoginWebSocketService) {
    // Entries queued in an earlier run of the app are named above the report.
    service.resumedFromPreviousSessionMessage?.let {
        Text(it, Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp), style = AppFont.subheadline, color = Color.secondaryLabel)
    }
    OfflineSyncReportView(report = service.offlineSyncReport, onClose = { service.clearOfflineSyncReport() })
}

/** Tischnummer vorab setzen (Kopfzeile); die letzte Nummer ist vorgeschlagen und wird gemerkt. */
@Composable
private fun TableEntryContent(
    service: LoginWebSocketService,
    box: BoxScope,
    lastTable: MutableState<String>,
    eventId: Int,
    showTableEntry: MutableState<Boolean>,
    tableNumber: MutableState<String>,
) {
    // Starts with the current table or else the last remembered one; confirming sets both, so this
    // number is suggested next time.
    TableNumberEntry(
        initial = tableNumber.value.ifEmpty { lastTable.value },
        onCancel = { showTableEntry.value = false },
        onConfirm = { entered ->
            tableNumber.value = entered
            lastTable.value = entered
            showTableEntry.value = false
        },
    )
}

/**
 * Tisch-Tabs: die Tische mit offenen Bestellungen (Anzahl, offener Betrag, wer gerade kassiert);
 * ein Tisch öffnet die Sammelzahlung seiner offenen Bestellungen.
 */
@Composable
internal fun TableTabsContent(
    eventId: Int,
    terminalRelay: BarRelaySocket?,
    scope: CoroutineScope,
    showTableTabs: MutableState<Boolean>,
    showSidebar: MutableState<Boolean>,
    orderDetail: MutableState<ServerOrderModel?>,
    tableNumber: MutableState<String>,
) {
    val service = LocalLoginService.current
    val request = remember { mutableStateOf<TablePaymentRequest?>(null) }
    // The tapped table waits for its open orders (list_orders of the table) before its payment opens.
    val loadingTable = remember { mutableStateOf<OpenTableModel?>(null) }
    // Open tables are requested once when the list opens.
    LaunchedEffect(Unit) { service.loadOpenTables() }
    // Runs again whenever the tapped table or the orders load state changes. It waits while orders
    // are Loading, then takes that table's unpaid orders by normalized number and opens the table
    // payment.
    LaunchedEffect(loadingTable.value, service.ordersLoadState) {
        val table = loadingTable.value ?: return@LaunchedEffect
        if (service.ordersLoadState is OrdersLoadState.Loading) return@LaunchedEffect
        // Cleared before the request is built, so the effect does not fire again for the same
        // table.
        loadingTable.value = null
        val key = TableJSON.normalizedTableNumber(table.number)
        val orders = service.orders.filter { it.isUnpaid && TableJSON.normalizedTableNumber(it.tableId) == key }
        request.value = TablePaymentRequest(tableNumber = table.number, tableName = table.name, orders = orders)
    }
    val close = { showTableTabs.value = false }
    val current = request.value
    // While a request exists the payment view replaces the list; closing and completing both
    // reload the open tables.
    if (current != null) {
        TablePaymentView(
            eventId = eventId,
            request = current,
            barRelay = terminalRelay,
            onClose = {
                request.value = null
                service.loadOpenTables()
            },
            onCompleted = {
                request.value = null
                service.loadOpenTables()
            },
        )
        return
    }
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize().background(Color.systemBackground)) {
        Box(Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding()) {
            SidebarPageHeader(title = "Tische", onBack = close, onReload = { service.loadOpenTables() })
        }
        val tables = service.openTables
        if (tables.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Keine Tische mit offenen Bestellungen.", style = AppFont.subheadline, color = Color.secondaryLabel)
            }
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            tables.forEach { table ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.secondarySystemBackground)
                        .clickable(remember { MutableInteractionSource() }, null) {
                            Haptics.selection()
                            loadingTable.value = table
                            // Loads this table's orders; the effect above picks them up once
                            // loading ends.
                            service.loadOrders(eventId, tableId = table.number)
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // An unnamed table reads "Tisch <number>"; the second line joins "1
                        // Bestellung" or "N Bestellungen" and the claimer with " · ".
                        Text(table.name?.takeIf { it.isNotBlank() } ?: "Tisch ${table.number}", style = AppFont.headline, color = Color.label)
                        Text(
                            listOfNotNull(
                                if (table.orderCount == 1) "1 Bestellung" else "${table.orderCount} Bestellungen",
                                table.claimedByName?.takeIf { it.isNotBlank() }?.let { "kassiert: $it" },
                            ).joinToString(" · "),
                            style = AppFont.caption,
                            color = Color.secondaryLabel,
                        )
                    }
                    Text(fmtChf(table.openAmount), style = AppFont.headline.monospacedDigit(), color = Color.label)
                }
            }
        }
    }
}

// Tab strip that lists the menu pages and reports which one the user picked.
@Composable
fun MenuOrderPageTabs(
    pages: List<MenuPageModel>,
    selectedPageId: State<Int?>,
    onSelect: (MenuPageModel) -> Unit
) {
    // Id of the tab the user last tapped; once the committed page matches it, the tabs are told so.
    val selectedTab = remember { mutableStateOf<Int?>(null) }
    // The committed page falls back to the first page when the id is unknown or null.
    val committedId = menuOrderCurrentPage(pages, selectedPageId.value)?.id
    // Becomes true only once the tapped page is the committed page; before the first tap it stays
    // false.
    val isLive = selectedTab.value != null && selectedTab.value == committedId

    // Records the tapped id before forwarding, so isLive can compare it with the page that ends up
    // committed.
    val onSelectRemembered = remember(onSelect) {
        { page: MenuPageModel ->
            selectedTab.value = page.id
            onSelect(page)
        }
    }
    // Up to six pages share the width equally; more pages get a horizontally scrolling row with
    // natural widths.
    if (pages.size <= 6) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            pages.forEach { page ->
                key(page.id) {
                    val pageID = committedId != null && committedId == page.id
                    // The per-page click lambda is remembered, so the button receives the same
                    // lambda across recompositions.
                    val onClick = remember(onSelectRemembered, page) { { onSelectRemembered(page) } }
                    MenuOrderPageTabButton(
                        page,
                        pageID,
                        isLive,
                        onClick,
                        Modifier.weight(1f)
                    )
                }
            }
        }
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            pages.forEach { page ->
                key(page.id) {
                    val pageID = committedId != null && committedId == page.id
                    val onClick = remember(onSelectRemembered, page) { { onSelectRemembered(page) } }
                    MenuOrderPageTabButton(
                        page,
                        pageID,
                        isLive,
                        onClick
                    )
                }
            }
        }
    }
}

/**
 * Resolved current page: the page with the selected id, otherwise the first page.
 * Only an empty page list has no current page.
 */
internal fun menuOrderCurrentPage(pages: List<MenuPageModel>, selectedPageId: Int?): MenuPageModel? =
    if (selectedPageId != null) pages.firstOrNull { it.id == selectedPageId } ?: pages.firstOrNull()
    else pages.firstOrNull()

/** Banner text while offline, or while queued offline orders are being sent. */
fun menuOrderBannerText(loginWebSocketService: LoginWebSocketService): String {
    val pendingOfflineCount = loginWebSocketService.pendingOfflineCount
    // Offline: the service's message or the default, with the queued count added when above 0,
    // e.g. "(2 wartend)".
    if (loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected) {
        val connectionLostMessage = loginWebSocketService.connectionLostMessage
            ?: "Keine Server-Verbindung. Bestellungen werden lokal gespeichert."
        return if (pendingOfflineCount > 0) "$connectionLostMessage ($pendingOfflineCount wartend)"
        else connectionLostMessage
    }
    // Connected: 1 gives "1 Bestellung wird gesendet …" and 3 gives "3 Bestellungen wird gesendet
    // …".
    return "$pendingOfflineCount Bestellung${if (pendingOfflineCount == 1) "" else "en"} wird gesendet \u2026"
}

/**
 * Top bar of the menu order screen: tappable table label in the centre, sidebar button
 * on the left and the next button on the right.
 */
@Composable
fun MenuOrderTopBar(
    tableDisplay: String,
    nextEnabled: Boolean,
    onOpenTablePicker: () -> Unit,
    onOpenSidebar: () -> Unit,
    onNext: () -> Unit,
) {
    // Fixed 44 dp bar. The label row is centred in the Box; a full-width row laid over it puts the
    // sidebar button at the start and the next button at the end.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.appPanelBackground)
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(vertical = 8.dp)
            .height(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .pressable()
                .clickable(interactionSource = interactionSource, indication = null) { onOpenTablePicker() },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (tableDisplay.isEmpty()) "Tischnummer" else "Tisch $tableDisplay",
                color = Color.White,
                style = AppFont.headline,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val menuSourceInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .pressable()
                    .clickable(interactionSource = menuSourceInteraction, indication = null) { onOpenSidebar() },
                contentAlignment = Alignment.Center,
            ) {
                SFLineThreeHorizontalIcon(22.dp, Color.White)
            }
            Spacer(Modifier.weight(1f))
            // MenuOrderView enables it only while the cart has lines.
            AppBarNextButton(nextEnabled, onNext)
        }
    }
}

@Composable
fun MenuOrderServiceSidebarMenu(
    mode: StaffMode,
    eventId: Int,
    isPresented: MutableState<Boolean>,
    cardPaymentAvailable: Boolean,
    onDeposit: (() -> Unit)? = null,
    onWallet: (() -> Unit)? = null,
    onTables: (() -> Unit)? = null,
    onStock: (() -> Unit)? = null,
    onBack: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenMessages: () -> Unit,
    onShowInfo: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenPrepTimes: () -> Unit,
    onOpenTapToPay: () -> Unit,
    onDeviceSettings: (() -> Unit)? = null,
    onBeforeLogout: () -> Unit = {},
    onDishware: (() -> Unit)? = null,
) {
    val service = LocalLoginService.current
    // The active user's name wins over the scanned user's, then "Unbekannt"; the role falls back
    // to the mode title.
    val displayName = service.activeUser?.name ?: service.scannedUser?.name ?: "Unbekannt"
    val displayRole = service.activeUser?.displayRole
        ?: service.scannedUser?.displayRole
        ?: mode.title
    // The avatar belongs to whichever user is shown, without mixing the two.
    val avatarUrl = (service.activeUser ?: service.scannedUser)?.ownerAvatarURL
    // Logout order: onBeforeLogout, then the service logout, then onBack leaves the screen.
    val onLogout = remember(service, onBeforeLogout, onBack) {
        { onBeforeLogout(); service.logoutNow(); onBack() }
    }
    // Pull to refresh reloads the menu and, for an event id above 0, the room plan.
    val onLoad = remember(service, eventId) {
        {
            service.loadMenu(eventId)
            if (eventId > 0) service.loadRoomPlan(eventId)
        }
    }
    SidebarMenuView(
        isPresented = isPresented,
        displayName = displayName,
        displayRole = displayRole,
        avatarUrl = avatarUrl,
        onReload = {},
        onLogout = onLogout,
        onPullToRefresh = onLoad,
        onSupport = onOpenSupport,
        onMessages = onOpenMessages,
        onShowInfo = onShowInfo,
        onShowOrders = onOpenOrders,
        onOpenPrepTimes = onOpenPrepTimes,
        onOpenDeviceSettings = onDeviceSettings,
        onOpenStock = onStock,
        onOpenDeposit = onDeposit,
        onOpenWallet = onWallet,
        onOpenTables = onTables,
        onOpenDishware = onDishware,
        onOpenTapToPay = if (cardPaymentAvailable) onOpenTapToPay else null,
        messagesEnabled = service.sidebarMessagesEnabled,
        supportEnabled = service.sidebarSupportEnabled,
        hasInfoText = !service.roleInfoText.isNullOrEmpty(),
        unreadMessageCount = service.totalUnreadMessages,
        hiddenSoldOutCount = SoldOutHiddenStore.hidden(eventId).size,
        onShowAllItems = { SoldOutHiddenStore.showAll(eventId) },
    )
}

@Composable
fun MenuOrderLoadingView() {
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The two weighted spacers centre spinner and text vertically.
        Spacer(Modifier.weight(1f))
        CircularProgressIndicator(
            modifier = Modifier.size(36.dp),
            color = Color.systemGray,
            strokeWidth = 3.dp,
        )
        Text(
            "Speisekarte wird geladen …",
            color = Color.secondaryLabel,
            style = AppFont.subheadline,
        )
        Spacer(Modifier.weight(1f))
    }
}

@Composable
internal fun MenuOrderErrorView(message: String) {
    Column(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        SymbolIcon("exclamationmark.triangle.fill", size = 36.dp, tint = Color.systemOrange)
        Text(
            "Speisekarte konnte nicht geladen werden",
            style = AppFont.headline,
            color = Color.label,
            textAlign = TextAlign.Center,
        )
        Text(
            message,
            style = AppFont.subheadline,
            color = Color.secondaryLabel,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(Modifier.weight(1f))
    }
}

/** Loaded body: menu panel and cart panel, stacked or side by side depending on the available size. */
@Composable
internal fun MenuOrderLoadedContent(
    menu: MenuDataModel,
    cart: List<CartLine>,
    activeSwipeLineId: UUID?,
    selectedPageId: MutableState<Int?>,
    pageDrag: Animatable<Float, AnimationVector1D>,
    isPageDragging: MutableState<Boolean>,
    cartSplitRatio: MutableState<Float>,
    cartResize: CartResizeState,
    prepStats: Map<Int, ItemPrepStat>,
    onIncrement: (CartLine) -> Unit,
    onRemove: (CartLine) -> Unit,
    onClear: () -> Unit,
    onOpenDetail: (CartLine) -> Unit,
    onEditQuantity: (CartLine) -> Unit,
    onDeleteAll: (CartLine) -> Unit,
    onTapItem: (MenuItemModel) -> Unit,
    onLongPressItem: (MenuItemModel) -> Unit,
    isAtLimit: (MenuItemModel) -> Boolean = { false },
    hiddenItemIds: Set<Int> = emptySet(),
    banners: List<CartHintBannerModel> = emptyList(),
    headerAccessory: (@Composable () -> Unit)? = null,
) {
    val pages = menu.pages
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Taller than wide counts as compact: menu stacked above the cart. Otherwise menu, banners
        // and cart share one row at weights 1.6, 0.75 and 1.
        val compact = maxWidth < maxHeight

        val menuPanel: @Composable () -> Unit = {
            MenuPanel(
                menu = menu,
                pages = pages,
                selectedPageId = selectedPageId.value,
                onSelectPage = { selectedPageId.value = it },
                pageDrag = pageDrag,
                cartItemCount = cart.sumOf { it.quantity },
                isPageDragging = isPageDragging,
                headerAccessory = headerAccessory,
                prepStats = prepStats,
                onTapItem = onTapItem,
                onLongPressItem = onLongPressItem,
                isAtLimit = isAtLimit,
                hiddenItemIds = hiddenItemIds,
            )
        }

        if (compact) {
            // Menu on top, banners and cart below, split by cartSplitRatio.
            val availH = with(density) { maxHeight.toPx() }
            // Tells cartResize the new height whenever the pixel value changes.
            LaunchedEffect(availH) { cartResize.onBoundsChanged(availH) }
            val ratio = cartSplitRatio.value
            Layout(
                content = {
                    menuPanel()
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
                    ) {
                        CartHintBanners(banners)
                        CartPanel(
                            lines = cart,
                            activeSwipeLineId = activeSwipeLineId,
                            onIncrement = onIncrement,
                            onRemove = onRemove,
                            onClear = onClear,
                            onOpenDetail = onOpenDetail,
                            onEditQuantity = onEditQuantity,
                            onDeleteAll = onDeleteAll,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    SplitDragHandle(modifier = Modifier.layoutId(0))
                },
                modifier = Modifier.fillMaxSize(),
            ) { measurables, constraints ->
                val totalH = constraints.maxHeight
                // At density 3 the 18 dp handle is 54 px, so the drag ends once the cart is under
                // 108 px.
                val dragPx = with(density) { SPLIT_DRAG_HEIGHT.toPx() }.roundToInt()
                // Example: 1000 px at ratio 0.4 gives a 400 px cart and a 600 px menu; the cart
                // height stays within 0..total.
                val cartH = (totalH * ratio).roundToInt().coerceIn(0, totalH)
                val menuH = (totalH - cartH).coerceAtLeast(0)
                // End the drag once the cart is less than twice the handle height.
                if (cartH < 2 * dragPx) cartResize.endDrag()
                // Children tagged with layoutId 0 are skipped, so this finds the first untagged
                // child. first throws if every child is tagged.
                val contentIdx = measurables.indices.first { measurables[it].layoutId != 0 }
                // With the menu panel first, contentIdx is 0 and this is 1, the cart column; these
                // two children are the ones measured and placed.
                val handleIdx = 1 - contentIdx
                val menuP = measurables[contentIdx].measure(
                    Constraints.fixed(constraints.maxWidth, menuH),
                )
                // The cart takes the height the menu leaves.
                val cartP = measurables[handleIdx].measure(
                    Constraints.fixed(
                        constraints.maxWidth,
                        (totalH - menuP.height).coerceAtLeast(0),
                    ),
                )
                // Menu at the top, cart directly below at the menu's measured height.
                layout(constraints.maxWidth, totalH) {
                    menuP.placeRelative(0, 0)
                    cartP.placeRelative(0, menuP.height)
                }
            }
        } else {
            // Side by side: menu, banners and the resizable cart column.
            val handleW = 8.dp
            val handlePx = with(density) { handleW.toPx() }
            // Side-by-side bounds are reported as the full available width, not the cart column's
            // width.
            LaunchedEffect(maxWidth) {
                cartResize.onBoundsChanged(with(density) { maxWidth.toPx() })
            }
            val cartFraction = cartSplitRatio.value
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1.6f).fillMaxHeight()) { menuPanel() }
                BannerHost(banners, Modifier.weight(0.75f).fillMaxHeight())
                Layout(
                    content = {
                        CartPanel(
                            lines = cart,
                            activeSwipeLineId = activeSwipeLineId,
                            onIncrement = onIncrement,
                            onRemove = onRemove,
                            onClear = onClear,
                            onOpenDetail = onOpenDetail,
                            onEditQuantity = onEditQuantity,
                            onDeleteAll = onDeleteAll,
                            modifier = Modifier.weight(1f),
                        )
                        SplitDragHandle(
                            modifier = Modifier.width(handleW).fillMaxHeight().layoutId(0),
                        )
                    },
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                ) { measurables, constraints ->
                    val totalW = constraints.maxWidth
                    // Example: a 400 px column at fraction 0.4 gives the cart 160 px; the handle
                    // child gets the rest.
                    val cartW = (totalW * cartFraction).roundToInt().coerceAtMost(totalW)
                    // End the drag when the boundary comes within a handle width of either edge.
                    if (kotlin.math.abs(cartW - totalW) < handlePx.roundToInt() ||
                        cartW < handlePx.roundToInt()
                    ) cartResize.endDrag()
                    val contentIdx = measurables.indices.first { measurables[it].layoutId != 0 }
                    val handleIdx = 1 - contentIdx
                    // The cart sits at the left edge with width cartW, and the handle child
                    // follows it, filling the remaining width.
                    val contentP = measurables[contentIdx].measure(
                        Constraints.fixed(cartW, constraints.maxHeight),
                    )
                    val handleP = measurables[handleIdx].measure(
                        Constraints.fixed((totalW - cartW).coerceAtLeast(0), constraints.maxHeight),
                    )
                    layout(totalW, constraints.maxHeight) {
                        contentP.placeRelative(0, 0)
                        handleP.placeRelative(contentP.width, 0)
                    }
                }
            }
        }
    }
}

/** Height of the drag handle between menu and cart in the stacked layout. */
internal val SPLIT_DRAG_HEIGHT = 18.dp

/** Grabber between menu and cart: a short rounded bar centred in its area. */
@Composable
internal fun SplitDragHandle(modifier: Modifier = Modifier) {
    Box(modifier.background(Color.secondarySystemBackground), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(width = 36.dp, height = 5.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.tertiaryLabel),
        )
    }
}

/** The active hint banners above the cart; nothing when there are none. */
@Composable
internal fun CartHintBanners(banners: List<CartHintBannerModel>) {
    // Returns before emitting anything, so the stacked cart column gets no padded strip without
    // banners.
    if (banners.isEmpty()) return
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keyed by banner id, so a banner keeps its composition when others come or go.
        banners.forEach { banner -> key("banner-${banner.id}") { CartHintBanner(banner.kind, banner.text) } }
    }
}

/** Column of hint banners beside the cart in the side-by-side layout; scrolls when they don't fit. */
@Composable
internal fun BannerHost(banners: List<CartHintBannerModel>, modifier: Modifier = Modifier) {
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        banners.forEach { banner -> key("banner-${banner.id}") { CartHintBanner(banner.kind, banner.text) } }
    }
}

/** The cart of the order screen: [CartView] with the swiped line highlighted. */
@Composable
internal fun CartPanel(
    lines: List<CartLine>,
    activeSwipeLineId: UUID?,
    onIncrement: (CartLine) -> Unit,
    onRemove: (CartLine) -> Unit,
    onClear: () -> Unit,
    onOpenDetail: (CartLine) -> Unit,
    onEditQuantity: (CartLine) -> Unit,
    onDeleteAll: (CartLine) -> Unit,
    modifier: Modifier = Modifier,
) {
    CartView(
        lines = lines,
        activeLineId = activeSwipeLineId,
        onIncrement = onIncrement,
        onRemove = onRemove,
        onClear = onClear,
        onOpenDetail = onOpenDetail,
        onEditQuantity = onEditQuantity,
        onDeleteAll = onDeleteAll,
        modifier = modifier,
    )
}

/**
 * The menu side of the order screen: page tabs (with more than one page) beside the optional
 * header accessory, then the swipeable pages of item tiles.
 */
@Composable
internal fun MenuPanel(
    menu: MenuDataModel,
    pages: List<MenuPageModel>,
    selectedPageId: Int?,
    onSelectPage: (Int) -> Unit,
    pageDrag: Animatable<Float, AnimationVector1D>,
    cartItemCount: Int,
    isPageDragging: MutableState<Boolean>,
    headerAccessory: (@Composable () -> Unit)?,
    prepStats: Map<Int, ItemPrepStat>,
    onTapItem: (MenuItemModel) -> Unit,
    onLongPressItem: (MenuItemModel) -> Unit,
    isAtLimit: (MenuItemModel) -> Boolean,
    hiddenItemIds: Set<Int>,
) {
    // Both wrapped in updated state, so the remembered pageState below always reads the newest id
    // and calls the newest callback.
    val currentSelected = rememberUpdatedState(selectedPageId)
    val currentOnSelect = rememberUpdatedState(onSelectPage)
    // The pager reads and writes the page as state; reads go to the caller's id (first page when
    // none is selected), writes to onSelectPage.
    val pageState = remember(pages) {
        // Reads fall back to the first page's id, then to 0; writes go to onSelectPage, so the
        // state itself lives with the caller.
        object : MutableState<Int> {
            override var value: Int
                get() = currentSelected.value ?: pages.firstOrNull()?.id ?: 0
                set(v) { currentOnSelect.value(v) }
            override fun component1(): Int = value
            override fun component2(): (Int) -> Unit = { value = it }
        }
    }
    // Created once; derivedStateOf tracks currentSelected, so the tabs see every id change.
    val selectedForTabs = remember { derivedStateOf { currentSelected.value } }
    Column(Modifier.fillMaxSize().background(Color.systemBackground)) {
        // The header row appears with several pages or an accessory; a single page without an
        // accessory shows the grid alone.
        if (pages.size > 1 || headerAccessory != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    if (pages.size > 1) MenuOrderPageTabs(pages, selectedForTabs) { onSelectPage(it.id) }
                }
                headerAccessory?.invoke()
            }
        }
        if (pages.isEmpty()) {
            Spacer(Modifier.weight(1f))
            Text(
                "Keine Seite verfügbar.",
                color = Color.secondaryLabel,
                style = AppFont.subheadline,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            Spacer(Modifier.weight(1f))
        } else {
            MenuPagerArea(
                menu = menu,
                pages = pages,
                selectedPageId = pageState,
                pageDrag = pageDrag,
                isPageDragging = isPageDragging,
                prepStats = prepStats,
                onTapItem = onTapItem,
                onLongPressItem = onLongPressItem,
                isAtLimit = isAtLimit,
                hiddenItemIds = hiddenItemIds,
            )
        }
    }
}

@Composable
fun ColumnScope.MenuPagerArea(
    menu: MenuDataModel,
    pages: List<MenuPageModel>,
    selectedPageId: MutableState<Int>,
    pageDrag: Animatable<Float, AnimationVector1D>,
    isPageDragging: MutableState<Boolean>,
    prepStats: Map<Int, ItemPrepStat>,
    onTapItem: (MenuItemModel) -> Unit,
    onLongPressItem: (MenuItemModel) -> Unit,
    isAtLimit: (MenuItemModel) -> Boolean = { false },
    hiddenItemIds: Set<Int> = emptySet(),
) {
    val pageScope = rememberCoroutineScope()
    // Every page's grid content reads its parameters through rememberUpdatedState, so
    // the grids only need to be rebuilt when the page ids change.
    val currentPages = rememberUpdatedState(pages)
    val currentColumns = rememberUpdatedState(menu.gridColumns)
    val currentRows = rememberUpdatedState(menu.gridRows)
    val currentPrepStats = rememberUpdatedState(prepStats)
    val currentOnTapItem = rememberUpdatedState(onTapItem)
    val currentOnLongPressItem = rememberUpdatedState(onLongPressItem)
    val currentIsAtLimit = rememberUpdatedState(isAtLimit)
    val currentHiddenItemIds = rememberUpdatedState(hiddenItemIds)
    // Page ids, recomputed only when the pages list changes; they key the grid set below.
    val pageIds = remember(pages) { pages.map { it.id } }
    // One movable grid per page id. With exactly two pages a second, separate set of
    // grids is built for the pager positions; otherwise that set stays empty.
    val contents = remember(pageIds) {
        val perPage = pageIds.associateWith { pageId ->
            pagerAreaGridContent(currentPages, currentColumns, currentRows, currentOnTapItem,
                currentPrepStats, isPageDragging, currentOnLongPressItem, currentIsAtLimit,
                currentHiddenItemIds, pageId)
        }
        MenuPagerGridContents(
            perPage,
            if (pageIds.size == 2) {
                // With two pages menuPagerAreaContent puts the other page in both side slots, e.g.
                // anchor 0 gives slot 0 (0−1+2)%2 = 1 and slot 2 (0+1)%2 = 1.
                pageIds.associateWith { pageId ->
                    pagerAreaGridContent(currentPages, currentColumns, currentRows, currentOnTapItem,
                        currentPrepStats, isPageDragging, currentOnLongPressItem, currentIsAtLimit,
                        currentHiddenItemIds, pageId)
                }
            } else emptyMap(),
        )
    }

    BoxWithConstraints(
        // Takes the remaining height of the column without forcing it as a minimum,
        // and fills the width.
        modifier = Modifier.fillMaxWidth().weight(1f, fill = false)
    ) { menuPagerAreaContent(pages, selectedPageId, pageDrag, currentPages, pageScope, isPageDragging, contents) }
}

/**
 * Builds the movable grid for one page id. The page and its settings are read through State
 * objects during composition, so one grid stays valid while items, columns or callbacks change; a
 * page id no longer in the list shows nothing.
 */
private fun pagerAreaGridContent(
    pages: State<List<MenuPageModel>>,
    columns: State<Int>,
    rows: State<Int>,
    onTap: State<(MenuItemModel) -> Unit>,
    prepStats: State<Map<Int, ItemPrepStat>>,
    isPageDragging: MutableState<Boolean>,
    onLongPress: State<(MenuItemModel) -> Unit>,
    isAtLimit: State<(MenuItemModel) -> Boolean>,
    hiddenItemIds: State<Set<Int>>,
    pageId: Int,
): @Composable () -> Unit = movableContentOf {
    val page = pages.value.find { it.id == pageId } ?: return@movableContentOf
    // Remembered wrappers that always forward to the latest callbacks.
    MenuGridView(
        page = page,
        columns = columns.value,
        rows = rows.value,
        onTap = remember(onTap) { { item -> onTap.value(item) } },
        prepStats = prepStats.value,
        isPageDragging = isPageDragging,
        onLongPress = remember(onLongPress) { { item -> onLongPress.value(item) } },
        isAtLimit = remember(isAtLimit) { { item -> isAtLimit.value(item) } },
        hiddenItemIds = hiddenItemIds.value,
    )
}

/**
 * Release speed in dp per second above which menuPagerGestureDrag and menuPagerSettle treat a
 * flick as fast.
 */
private const val MENU_PAGE_TURN_VELOCITY_DP = 110

@Composable
internal fun BoxWithConstraintsScope.menuPagerAreaContent(
    menuPages: List<MenuPageModel>,
    currentPageIndex: MutableState<Int>,
    pageDrag: Animatable<Float, AnimationVector1D>,
    menuPagerPages: State<List<MenuPageModel>>,
    scope: CoroutineScope,
    isDraggingPage: MutableState<Boolean>,
    contents: MenuPagerGridContents,
) {
    val widthPx = constraints.maxWidth.toFloat()
    val widthDp = maxWidth
    val pageCount = menuPages.size
    val currentPage = menuOrderCurrentPage(menuPages, currentPageIndex.value)
    // Index of the current page in the list; 0 when there is none.
    val scrollAnchorIndex = menuPages.indexOfFirst { it.id == currentPage?.id }.takeIf { it >= 0 } ?: 0
    val scrollAnchorIndexState = rememberUpdatedState(scrollAnchorIndex)
    // Previous, current and next page, wrapping around; a single page sits alone in the middle slot.
    val windowEntries = if (pageCount == 1) {
        listOf(MenuPagerWindowEntry(1, menuPages[0]))
    } else {
        // Example with 4 pages and anchor 0: the slots hold pages 3, 0 and 1.
        listOf(
            MenuPagerWindowEntry(0, menuPages[(scrollAnchorIndex - 1 + pageCount) % pageCount]),
            MenuPagerWindowEntry(1, menuPages[scrollAnchorIndex]),
            MenuPagerWindowEntry(2, menuPages[(scrollAnchorIndex + 1) % pageCount]),
        )
    }
    // With several pages the row is shifted one page width left so the middle slot is visible.
    val rowOffset = if (pageCount == 1) 0f else -widthPx
    // The row is three widths wide and unbounded, shifted by the drag plus −width, so a negative
    // drag shows slot 2, the next page, and a positive drag shows slot 0.
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .wrapContentWidth(align = Alignment.Start, unbounded = true)
            .offset { IntOffset((pageDrag.value + rowOffset).roundToInt(), 0) }
            .menuPagerGesture(
                width = widthPx,
                pages = menuPagerPages,
                currentIndex = scrollAnchorIndexState,
                pageDrag = pageDrag,
                scope = scope,
                onDraggingChanged = { isDraggingPage.value = it },
                onSelectPage = { currentPageIndex.value = it },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        windowEntries.forEach { entry ->
            Box(
                modifier = Modifier
                    .width(widthDp)
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                // contentFor picks which prepared grid each slot shows.
                contents.contentFor(entry, pageCount)?.invoke()
            }
        }
    }
}

fun Modifier.menuPagerGesture(
    width: Float,
    pages: State<List<MenuPageModel>>,
    currentIndex: State<Int>,
    pageDrag: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    onDraggingChanged: (Boolean) -> Unit,
    onSelectPage: (Int) -> Unit,
): Modifier = pointerInput(width, pages, currentIndex) {
    val decay = exponentialDecay<Float>()
    // Horizontal movement beyond 18 dp starts a page drag; until then the pager consumes no event.
    val touchSlop = 18.dp.toPx()
    val velocityThreshold = MENU_PAGE_TURN_VELOCITY_DP.dp.toPx()
    // 80 dp/s scale that turns the release speed into the small start velocity of the decay.
    val reboundVelocity = 80.dp.toPx()
    awaitEachGesture {
        menuPagerGestureDrag(
            pages = pages,
            touchSlop = touchSlop,
            onDraggingChanged = onDraggingChanged,
            widthPx = width,
            scope = scope,
            currentPageIndex = currentIndex,
            decay = decay,
            velocityThreshold = velocityThreshold,
            reboundVelocity = reboundVelocity,
            pageDrag = pageDrag,
            onSelectPage = onSelectPage,
        )
    }
}

private suspend fun AwaitPointerEventScope.menuPagerGestureDrag(
    pages: State<List<MenuPageModel>>,
    touchSlop: Float,
    onDraggingChanged: (Boolean) -> Unit,
    widthPx: Float,
    scope: CoroutineScope,
    currentPageIndex: State<Int>,
    decay: DecayAnimationSpec<Float>,
    velocityThreshold: Float,
    reboundVelocity: Float,
    pageDrag: Animatable<Float, AnimationVector1D>,
    onSelectPage: (Int) -> Unit,
) {
    val menuPages = pages.value
    // With one page or none, no gesture is tracked.
    if (menuPages.size <= 1) return
    val down = awaitFirstDown(requireUnconsumed = true)
    val velocityTracker = VelocityTracker()
    var dragStarted = false
    var totalDrag = 0f

    while (true) {
        // Only the first finger is followed; if its change is missing from an event, the gesture
        // ends without settling.
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) break
        val dragDelta = change.positionChange().x
        totalDrag += dragDelta
        velocityTracker.addPosition(change.uptimeMillis, change.position)
        // Once past the slop every later change is consumed, so tiles under the finger do not also
        // react to the drag.
        if (!dragStarted && kotlin.math.abs(totalDrag) > touchSlop) {
            dragStarted = true
            onDraggingChanged(true)
            change.consume()
        } else if (dragStarted) {
            change.consume()
        }
        if (dragStarted) {
            // Direction comes from the total movement, and the offset is clamped to one page that
            // way: leftward drags stay in −width..0, rightward drags in 0..width.
            val toward = totalDrag < 0f
            scope.launch {
                pageDrag.snapTo((pageDrag.value + dragDelta).coerceIn(if (toward) -widthPx else 0f, if (toward) 0f else widthPx))
            }
        }
    }

    if (!dragStarted) return

    onDraggingChanged(false)
    val velocity = velocityTracker.calculateVelocity().x
    val toward = totalDrag < 0f
    // The target offset is 0 when index 0 is dragged left or the last index is dragged right;
    // otherwise it is one page width in the drag direction.
    val isCyclicalHop = currentPageIndex.value == 0 && toward || currentPageIndex.value == menuPages.lastIndex && !toward
    val targetOffset = if (isCyclicalHop) 0f else if (toward) -widthPx else widthPx
    // Peeking means the offset is more than half a pixel away from that target.
    val peeking = kotlin.math.abs(pageDrag.value - targetOffset) > 0.5f
    // Parsed as (index + (toward ? 1 : size − 1)) % size: with 4 pages, index 0 dragged right
    // gives 3, and index 3 dragged left gives 0.
    val targetPage = (currentPageIndex.value + if (toward) 1 else -1 + menuPages.size) % menuPages.size
    // Release velocity divided by the 80 dp/s scale and clamped to ±1, as the decay's start
    // velocity.
    val decayVelocity = (-velocity / reboundVelocity).coerceIn(-1f, 1f)
    val slowFraction = pageDrag.value / widthPx
    // Takes the offset fraction, or 0 outside −1..1. If the test fraction ≥ 0 equals the direction
    // flag, the fraction is kept; otherwise it moves by one in the drag direction. The page is
    // chosen only if the result is at least 0.15 and the release is not above the threshold, e.g.
    // rightward at 0.4 gives 1.4 and selects the previous page.
    val dragElapsed = ((slowFraction.takeIf { it in -1f..1f } ?: 0f) to targetPage)
        .takeIf { (if (it.first >= 0f == toward) it.first else it.first + (if (toward) -1f else 1f)) >= 0.15f }
        ?.second?.takeUnless { kotlin.math.abs(velocity) > velocityThreshold }

    scope.launch {
        when {
            // A slow, nonzero release still off target decays from the small scaled velocity; any
            // other off-target release springs to the target.
            peeking && velocity != 0f && kotlin.math.abs(velocity) < velocityThreshold ->
                pageDrag.animateDecay(decayVelocity, decay)
            peeking ->
                pageDrag.animateTo(targetOffset, menuPagerSettle(velocity, 80.dp.toPx(), velocityThreshold), velocity)
        }
        // The new page is selected only after the settle animation ends; the offset then snaps
        // back to 0, so the new page sits in the middle slot.
        if (dragElapsed != null) {
            onSelectPage(dragElapsed)
        }
        pageDrag.snapTo(0f)
    }
}

private fun menuPagerSettle(
    velocity: Float,
    reboundVelocity: Float,
    velocityThreshold: Float,
): SpringSpec<Float> {
    // Example with threshold 110 dp/s and scale 80 dp/s: below 80 medium-low stiffness, from 80 up
    // to 110 medium, faster again medium-low; damping stays low-bouncy.
    val speed = kotlin.math.abs(velocity)
    val stiffness = when {
        speed < reboundVelocity -> Spring.StiffnessMediumLow
        speed < velocityThreshold -> Spring.StiffnessMedium
        else -> Spring.StiffnessMediumLow
    }
    return spring(
        dampingRatio = Spring.DampingRatioLowBouncy,
        stiffness = stiffness,
    )
}
