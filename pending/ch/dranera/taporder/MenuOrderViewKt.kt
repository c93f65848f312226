@file:JvmName("MenuOrderViewKt")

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import ch.dranera.taporder.core.isPhoneDevice
import ch.dranera.taporder.core.rememberAppStorageString
import ch.dranera.taporder.core.systemBackground
import java.util.UUID

@Composable
fun MenuOrderView(mode: StaffMode, eventId: Int, onBack: () -> Unit) {
    val loginWebSocketService = LocalLoginService.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val draggedLineId = remember { mutableStateOf<UUID?>(null) }
    val swipeOffset = remember { Animatable(0f) }
    val swipeActive = remember { mutableStateOf(false) }
    val cart = remember { mutableStateOf<List<CartLine>>(emptyList()) }
    val variantItem = remember { mutableStateOf<MenuItemModel?>(null) }
    val soldOutTarget = remember { mutableStateOf<SoldOutItemTarget?>(null) }
    val tableNumber = remember { mutableStateOf("") }
    val flowRoute = remember { mutableStateOf(CheckoutFlowRoute.table) }
    val showFlow = remember { mutableStateOf(false) }
    val flowSkipsTable = remember { mutableStateOf(false) }
    val checkingTable = remember { mutableStateOf(false) }
    val flowResetKey = remember { mutableStateOf(0) }
    val tableGateBlockedOrder = remember { mutableStateOf<ServerOrderModel?>(null) }
    val ageGateRequest = remember { mutableStateOf<AgeGateRequest?>(null) }
    val ageConfirmedForCart = remember { mutableStateOf<AgeCheckConfirmation?>(null) }
    val orderForPayment = remember { mutableStateOf<ServerOrderModel?>(null) }
    val orderDetail = remember { mutableStateOf<ServerOrderModel?>(null) }
    val paymentSelection = remember { mutableStateOf<List<Int>>(emptyList()) }
    val infoItem = remember { mutableStateOf<MenuItemModel?>(null) }
    val infoVariant = remember { mutableStateOf<MenuItemModel?>(null) }
    val duplicateWarning = remember { mutableStateOf<DuplicateOrderWarning?>(null) }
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
    val lastTable = rememberAppStorageString("service_last_table", "")
    val showTableTabs = remember { mutableStateOf(false) }
    val showStockRefill = remember { mutableStateOf(false) }
    val showTableTabChoice = remember { mutableStateOf(false) }
    val writingToTable = remember { mutableStateOf(false) }
    val writeRequestCount = remember { mutableStateOf(0) }
    val tableWritten = remember { mutableStateOf<TableWrittenInfo?>(null) }
    val writeToTableError = remember { mutableStateOf<String?>(null) }

    val tableTabsEnabled = loginWebSocketService.tableTabsEnabled
    // The identifier is trimmed, so surrounding blanks do not affect the open-table match. An
    // empty identifier means no table is selected, and openTable is then null without searching.
    val tableIdentifier = `MenuOrderView$lambda$15`(tableNumber).trim()
    val openTable = if (tableIdentifier.isNotEmpty()) {
        loginWebSocketService.openTables.firstOrNull { it.number == tableIdentifier }
    } else {
        null
    }

    val onTableTabs: (() -> Unit)? = if (tableTabsEnabled) {
        { `MenuOrderView$lambda$163$0`(scope, showTableTabs) }
    } else {
        null
    }

    // The total is the sum of lineCharge over all lines, recomputed on every recomposition. An
    // empty cart gives zero. For example, lines charging 4.5 and 3 give 7.5.
    val cartTotal = `MenuOrderView$lambda$6`(cart).sumOf { it.lineCharge }

    // Comparing to true or false makes a null menuData, flag or list count as unavailable.
    // Dishware also needs service mode and at least one entry.
    val dishwareAvailable = mode == StaffMode.service &&
        loginWebSocketService.menuData?.dishwareEnabled == true &&
        loginWebSocketService.menuData?.dishware?.isEmpty() == false

    // The payment method names are compared case-insensitively, so "Card" and "CARD" both match.
    // Missing settings or methods mean no card.
    val cardEnabled = loginWebSocketService.eventSettings?.paymentMethods?.any { it.lowercase() == "card" } ?: false

    // Only non-phone devices in service mode can use a terminal.
    val terminalEligible = if (mode == StaffMode.service) !isPhoneDevice() else false

    // The terminal receives false unless the device is eligible and card payment is enabled.
    val serviceTerminal = rememberServiceTerminal(eventId, terminalEligible && cardEnabled)
    val terminalRelay = serviceTerminal.relayOrNull

    // This is true only when the list exists and has at least one entry. Null counts as false.
    val depositTypesAvailable = loginWebSocketService.menuData?.depositTypes?.isEmpty() == false
    // The deposit entry needs both the event setting and at least one deposit type. Otherwise null
    // is passed on.
    val onDeposit: (() -> Unit)? =
        if ((loginWebSocketService.eventSettings?.depositEnabled ?: false) && depositTypesAvailable) {
            { `MenuOrderView$lambda$166$0`(scope, showDeposit) }
        } else {
            null
        }

    // Tap to pay needs both the card payment method and device support.
    val tapToPayAvailable = cardEnabled && TapToPayDeviceSupport.status.isSupported

    val onWallet: (() -> Unit)? = if (loginWebSocketService.walletSidebarAvailable) {
        { `MenuOrderView$lambda$167$0`(scope, showWallet) }
    } else {
        null
    }

    val appHints = loginWebSocketService.eventSettings?.appHints
    // Hint banners come first, followed by stock banners, in that order.
    val cartBanners = AppHintEvaluator.cartBanners(appHints, appHintLines(`MenuOrderView$lambda$6`(cart))) +
        CartStockGuard.banners(`MenuOrderView$lambda$6`(cart), loginWebSocketService)

    // Table number 9999 stands for the counter.
    val tableDisplay = if (tableIdentifier.isEmpty()) "" else if (tableIdentifier == "9999") "Theke" else tableIdentifier

    // This runs once when the screen enters composition. The portrait lock is paired with the
    // unlock in the DisposableEffect, and both use the same service-mode condition. Ausgabe mode
    // loads none of the data below.
    LaunchedEffect(Unit) {
        if (mode == StaffMode.service) {
            AppOrientationLock.shared.lock(OrientationMask.PORTRAIT)
        }
        if (mode != StaffMode.ausgabe) {
            loginWebSocketService.loadItemPrepStats(eventId)
            loginWebSocketService.loadRoomPlanIfNeeded(eventId)
            if (tableTabsEnabled) {
                `MenuOrderView$loadTableTabsData`(loginWebSocketService)
            }
        }
    }
    // This handles table tabs being switched on after entry. The launch effect handles the case
    // where they are already on.
    OnChange(tableTabsEnabled) { enabled ->
        if (enabled) {
            `MenuOrderView$loadTableTabsData`(loginWebSocketService)
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // Keep this condition identical to the lock condition, so that only a lock set here is
            // released.
            if (mode == StaffMode.service) {
                AppOrientationLock.shared.unlock()
            }
        }
    }
    // After a reconnect, prep stats are reloaded, but not in ausgabe mode. This matches the launch
    // effect.
    OnChange(loginWebSocketService.connectionState) { state ->
        if (state == LoginWebSocketService.ConnectionState.Connected && mode != StaffMode.ausgabe) {
            loginWebSocketService.loadItemPrepStats(eventId)
        }
    }
    // Any change to the cart drops the age confirmation. A confirmation therefore never carries
    // over to a cart with different contents.
    OnChange(`MenuOrderView$lambda$6`(cart)) {
        `MenuOrderView$lambda$40`(ageConfirmedForCart, null)
    }
    // A gate result is only acted on while a check is pending. A result for a different table than
    // the current trimmed table number is dropped, and the spinner stays up until the matching one
    // arrives.
    OnChange(loginWebSocketService.tableGate) { result ->
        if (`MenuOrderView$lambda$27`(checkingTable) && result != null) {
            if (result.tableId != `MenuOrderView$lambda$15`(tableNumber).trim()) {
                return@OnChange
            }
            `MenuOrderView$lambda$28`(checkingTable, false)
            val unpaidOrder = result.unpaidOrder
            // A failed check does not block the order. It takes the same path as a clean result,
            // so checkout still opens.
            if (result.failed) {
                `MenuOrderView$oeffneZahlung`(scope, flowRoute, showFlow)
            } else if (unpaidOrder != null && `MenuOrderView$istNochOffen`(loginWebSocketService, unpaidOrder)) {
                Haptics.warning()
                `MenuOrderView$lambda$34`(tableGateBlockedOrder, unpaidOrder)
            } else {
                val warning = `MenuOrderView$findDuplicateOrderWarning`(
                    loginWebSocketService, cart, dismissedDuplicateSignatures, result.tableId
                )
                if (warning != null) {
                    Haptics.warning()
                    `MenuOrderView$lambda$58`(duplicateWarning, warning)
                } else {
                    `MenuOrderView$oeffneZahlung`(scope, flowRoute, showFlow)
                }
            }
        }
    }
    // Submit states are only handled while a write-to-table is in flight, so submissions from
    // other flows never trigger this branch. Intermediate states leave the spinner up. Only
    // Submitted or Failed clear it.
    OnChange(loginWebSocketService.orderSubmitState) { state ->
        if (!`MenuOrderView$lambda$151`(writingToTable)) {
            return@OnChange
        }
        if (state is OrderSubmitState.Submitted) {
            // The flag is cleared before finishing, so the spinner goes away before the written
            // overlay appears.
            `MenuOrderView$lambda$152`(writingToTable, false)
            `MenuOrderView$finishWriteToTable`(
                loginWebSocketService, tableIdentifier, tableDisplay, cartTotal, eventId, cart,
                activeSwipeLineId, ageConfirmedForCart, lastTable, tableWritten, state.orderId
            )
        } else if (state is OrderSubmitState.Failed) {
            `MenuOrderView$lambda$152`(writingToTable, false)
            `MenuOrderView$handleWriteToTableFailure`(loginWebSocketService, cart, writeToTableError, state.message)
        }
    }
    // On failure, the order-confirmed cover is closed. The failure alert further down reads
    // markPaidState directly, so it appears without any extra state here.
    OnChange(loginWebSocketService.markPaidState) { state ->
        if (state is MarkPaidState.Failed) {
            Haptics.error()
            `MenuOrderView$lambda$76`(showOrderConfirmed, false)
        } else if (state == MarkPaidState.Succeeded) {
            Haptics.success()
        }
    }
    // Each pending chat, room, question or ticket signal only opens its screen. None of these
    // signals is cleared here.
    OnChange(loginWebSocketService.pendingChatPartnerAccount) { account ->
        if (account != null) {
            `MenuOrderView$lambda$120`(showMessages, true)
        }
    }
    OnChange(loginWebSocketService.pendingChatRoomId) { roomId ->
        if (roomId != null) {
            `MenuOrderView$lambda$120`(showMessages, true)
        }
    }
    OnChange(loginWebSocketService.pendingQuestionsTab) { pending ->
        if (pending) {
            `MenuOrderView$lambda$120`(showMessages, true)
        }
    }
    val unreadQuestionThreads = unreadOrderQuestionThreads(loginWebSocketService)
    // The banner is null when there are no unread threads, so nothing is shown.
    val questionsBanner: (@Composable () -> Unit)? = if (unreadQuestionThreads.isEmpty()) {
        null
    } else {
        { `MenuOrderView$lambda$200`(unreadQuestionThreads, loginWebSocketService, showMessages) }
    }
    OnChange(loginWebSocketService.pendingQuestionThreadOrderId) { orderId ->
        if (orderId != null) {
            `MenuOrderView$lambda$120`(showMessages, true)
        }
    }
    OnChange(loginWebSocketService.pendingSupportTicketId) { ticketId ->
        if (ticketId != null) {
            `MenuOrderView$lambda$123`(showSupport, true)
        }
    }

    // Layers are stacked by zIndex. From bottom to top: the menu content, the variant overlay at
    // 1, the tap blocker at 2, the notes editor at 50, the quantity overlay at 60, the sidebar at
    // 100, the blocking spinners at 150, the table and duplicate overlays at 160, the age gate at
    // 161, the hold sync at 170, and the full-screen covers at 200. A new layer has to be slotted
    // into this order, or it will cover or hide behind the wrong thing.
    Box(Modifier.fillMaxSize().background(Color.systemBackground)) {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            MenuOrderTopBar(
                tableDisplay,
                `MenuOrderView$lambda$6`(cart).isNotEmpty(),
                { `MenuOrderView$openTablePicker`(loginWebSocketService, eventId, flowRoute, showFlow) },
                {
                    Haptics.light()
                    `MenuOrderView$lambda$85`(showSidebar, true)
                },
                {
                    `MenuOrderView$handleNext`(
                        loginWebSocketService, appHints, cart, activeSwipeLineId, stockChangedMessage,
                        ageConfirmedForCart, ageGateRequest, tableNumber, flowSkipsTable, eventId, flowRoute,
                        showFlow, tableTabsEnabled, tableIdentifier, scope, checkingTable, flowResetKey,
                        showTableTabChoice
                    )
                }
            )
            MenuOrderConnectionBanner(loginWebSocketService)
            when (val menuLoadState = loginWebSocketService.menuLoadState) {
                // Idle and Loading both show the spinner. A Loaded state with null menuData is
                // shown as an empty menu.
                MenuLoadState.Idle, MenuLoadState.Loading -> MenuOrderLoadingView()
                is MenuLoadState.Failed -> MenuOrderErrorView(menuLoadState.message)
                MenuLoadState.Loaded -> {
                    val menuData = loginWebSocketService.menuData
                    if (menuData != null) {
                        MenuOrderLoadedContent(
                            menuData,
                            `MenuOrderView$lambda$6`(cart),
                            `MenuOrderView$lambda$81`(activeSwipeLineId),
                            draggedLineId,
                            swipeOffset,
                            swipeActive,
                            cartFraction,
                            cartResizeState,
                            loginWebSocketService.itemPrepStats,
                            { `MenuOrderView$incrementLine`(loginWebSocketService, cart, activeSwipeLineId, it) },
                            { `MenuOrderView$removeLine`(scope, cart, activeSwipeLineId, it) },
                            { `MenuOrderView$lambda$103`(showClearCart, true) },
                            { line -> `MenuOrderView$lambda$91`(notesLineId, line.id) },
                            { line ->
                                `MenuOrderView$lambda$97`(quantityInput, line.quantity.toString())
                                `MenuOrderView$lambda$94`(quantityLineId, line.id)
                            },
                            { line -> `MenuOrderView$lambda$100`(removeAllLineId, line.id) },
                            { tapped ->
                                `MenuOrderView$handleTap`(variantItem, loginWebSocketService, cart, activeSwipeLineId, tapped)
                            },
                            { tapped ->
                                `MenuOrderView$lambda$55`(infoVariant, null)
                                `MenuOrderView$lambda$52`(infoItem, tapped)
                            },
                            { item -> `MenuOrderView$lambda$203$0$11$0`(loginWebSocketService, cart, item) },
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

        val variant = `MenuOrderView$lambda$9`(variantItem)
        if (variant != null) {
            Box(Modifier.fillMaxSize().zIndex(1f)) {
                VariantOverlay(
                    variant,
                    {
                        `MenuOrderView$lambda$203$1$0$0`(
                            variant, loginWebSocketService, cart, activeSwipeLineId, variantItem, scope,
                            variantTapBlocked, it
                        )
                    },
                    {
                        // Closing the overlay arms the tap blocker. This keeps the closing tap
                        // from also landing on the menu underneath.
                        `MenuOrderView$lambda$10`(variantItem, null)
                        `MenuOrderView$armVariantTapBlocker`(scope, variantTapBlocked)
                    },
                    loginWebSocketService.itemPrepStats,
                    {
                        `MenuOrderView$lambda$203$1$2$0`(
                            variant, scope, variantItem, variantTapBlocked, infoItem, infoVariant, it
                        )
                    },
                    variant.multiSelect,
                    {
                        `MenuOrderView$lambda$203$1$3$0`(
                            variant, loginWebSocketService, cart, activeSwipeLineId, variantItem, scope,
                            variantTapBlocked, it
                        )
                    },
                    { `MenuOrderView$lambda$203$1$4$0`(loginWebSocketService, cart, it) }
                )
            }
        }

        // Swallows taps for a moment after the variant overlay closes.
        if (`MenuOrderView$lambda$105`(variantTapBlocked)) {
            // The empty tap handler consumes every tap on the layers below zIndex 2 for as long as
            // the blocker is armed.
            Box(Modifier.fillMaxSize().zIndex(2f).pointerInput(Unit) { detectTapGestures { } })
        }

        val notesId = `MenuOrderView$lambda$90`(notesLineId)
        // If the line being edited is removed from the cart, notesLine becomes null and the editor
        // fades out.
        val notesLine = if (notesId != null) `MenuOrderView$lambda$6`(cart).firstOrNull { it.id == notesId } else null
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
                CartLineDetailEditor(
                    line,
                    { `MenuOrderView$lambda$91`(notesLineId, null) },
                    { quantity, newNotes ->
                        val current = `MenuOrderView$lambda$6`(cart).firstOrNull { it.id == id }
                        if (current != null) {
                            `MenuOrderView$applyNotes`(cart, activeSwipeLineId, current, quantity, newNotes)
                        }
                        `MenuOrderView$lambda$91`(notesLineId, null)
                    },
                    { quantity, chosen, newNotes ->
                        val current = `MenuOrderView$lambda$6`(cart).firstOrNull { it.id == id }
                        // Same re-lookup as the notes save. A variant change only applies to a
                        // line that still exists.
                        if (current != null) {
                            `MenuOrderView$applyVariantCombo`(cart, activeSwipeLineId, current, quantity, chosen, newNotes)
                        }
                        `MenuOrderView$lambda$91`(notesLineId, null)
                    }
                )
            }
        }

        val quantityId = `MenuOrderView$lambda$93`(quantityLineId)
        // The overlay is only shown while the line still exists. If the line is removed, the
        // overlay disappears even though quantityLineId is still set.
        if (quantityId != null && `MenuOrderView$lambda$6`(cart).any { it.id == quantityId }) {
            Box(Modifier.fillMaxSize().zIndex(60f)) {
                QuantityInputOverlay(
                    quantityInput,
                    { `MenuOrderView$lambda$94`(quantityLineId, null) },
                    {
                        val line = `MenuOrderView$lambda$6`(cart).firstOrNull { it.id == quantityId }
                        // The input is trimmed before parsing, so " 3 " becomes 3. Blank or
                        // non-numeric input parses to null and is ignored, and the overlay closes
                        // anyway.
                        val quantity = `MenuOrderView$lambda$96`(quantityInput).trim().toIntOrNull()
                        if (line != null && quantity != null) {
                            `MenuOrderView$setQuantity`(loginWebSocketService, cart, activeSwipeLineId, line, quantity)
                        }
                        `MenuOrderView$lambda$94`(quantityLineId, null)
                    }
                )
            }
        }

        SoldOutItemPresenter(`MenuOrderView$lambda$12`(soldOutTarget), eventId, false) {
            `MenuOrderView$lambda$13`(soldOutTarget, null)
        }

        Box(Modifier.fillMaxSize().zIndex(100f)) {
            // The stock refill entry is only offered when it is allowed. Otherwise null is passed.
            val onStockRefill: (() -> Unit)? = if (loginWebSocketService.appStockRefillAllowed) {
                { `MenuOrderView$lambda$203$9$0$0`(scope, showStockRefill) }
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
                { `MenuOrderView$lambda$203$9$1$0`(scope, showSupport) },
                { `MenuOrderView$lambda$203$9$2$0`(scope, showMessages) },
                { `MenuOrderView$lambda$88`(roleInfoText, loginWebSocketService.roleInfoText) },
                { `MenuOrderView$lambda$203$9$4$0`(scope, showOrders) },
                { `MenuOrderView$lambda$203$9$5$0`(loginWebSocketService, eventId, scope, showTableOverview) },
                { `MenuOrderView$openTapToPay`(scope, tapToPayError, showTapToPaySettings) },
                if (serviceTerminal.possible) {
                    { `MenuOrderView$lambda$203$9$7$0`(scope, serviceTerminal) }
                } else {
                    null
                },
                { serviceTerminal.forget() }
            )
        }

        // While the table check runs, the empty BackHandler swallows the back gesture and the
        // scrim consumes taps. The user cannot leave until a matching gate result arrives.
        if (`MenuOrderView$lambda$27`(checkingTable)) {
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

        val blockedOrder = `MenuOrderView$lambda$33`(tableGateBlockedOrder)
        if (blockedOrder != null) {
            TableGateBlockedOverlay(
                blockedOrder,
                tableDisplay,
                {
                    `MenuOrderView$lambda$203$13$0`(
                        scope, tableGateBlockedOrder, blockedOrder, loginWebSocketService, singlePayError,
                        paymentSelection, orderForPayment
                    )
                },
                { `MenuOrderView$lambda$203$14$0`(scope, tableGateBlockedOrder, showOrders) },
                { `MenuOrderView$lambda$34`(tableGateBlockedOrder, null) },
                Modifier.zIndex(160f)
            )
        }

        val warning = `MenuOrderView$lambda$57`(duplicateWarning)
        if (warning != null) {
            DuplicateOrderOverlay(
                warning.message,
                {
                    // An empty signature is never recorded, so that warning will appear again on
                    // the next check. A non-empty signature is added to the dismissed set, and the
                    // same warning is then no longer raised. Continuing then proceeds to checkout.
                    if (warning.signature.isNotEmpty()) {
                        `MenuOrderView$lambda$61`(
                            dismissedDuplicateSignatures,
                            `MenuOrderView$lambda$60`(dismissedDuplicateSignatures) + warning.signature
                        )
                    }
                    `MenuOrderView$lambda$58`(duplicateWarning, null)
                    `MenuOrderView$oeffneZahlung`(scope, flowRoute, showFlow)
                },
                {
                    `MenuOrderView$lambda$203$17$0`(
                        warning, scope, ordersTableFilter, ordersHighlightId, duplicateWarning, showOrders
                    )
                },
                { `MenuOrderView$lambda$58`(duplicateWarning, null) },
                Modifier.zIndex(160f)
            )
        }

        if (`MenuOrderView$lambda$148`(showTableTabChoice)) {
            TableTabChoiceOverlay(
                tableDisplay,
                cartTotal,
                openTable?.openAmount,
                openTable?.orderCount ?: 0,
                {
                    `MenuOrderView$lambda$149`(showTableTabChoice, false)
                    `MenuOrderView$writeOrderToTable`(
                        loginWebSocketService, eventId, tableIdentifier, cartTotal, scope, cart, writingToTable,
                        writeRequestCount, ageConfirmedForCart, tableDisplay, activeSwipeLineId, lastTable,
                        tableWritten, writeToTableError
                    )
                },
                { `MenuOrderView$lambda$203$20$0`(scope, showTableTabChoice, flowRoute, showFlow) },
                { `MenuOrderView$lambda$149`(showTableTabChoice, false) },
                Modifier.zIndex(160f)
            )
        }

        // This uses the same blocking pattern as the table check. Back and taps are swallowed
        // until the submit state reaches Submitted or Failed.
        if (`MenuOrderView$lambda$151`(writingToTable)) {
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

        val written = `MenuOrderView$lambda$157`(tableWritten)
        if (written != null) {
            TableWrittenOverlay(
                written.tableDisplay,
                written.orderId,
                `MenuOrderView$openAmountAfterWrite`(loginWebSocketService, written),
                written.queuedOffline,
                {
                    // Closing clears the table number, so the next order starts with no table.
                    `MenuOrderView$lambda$158`(tableWritten, null)
                    `MenuOrderView$lambda$16`(tableNumber, "")
                },
                { `MenuOrderView$lambda$203$26$0`(scope, tableWritten, tableNumber, showTableTabs) },
                Modifier.zIndex(160f)
            )
        }

        ageGateOverlay(
            `MenuOrderView$lambda$36`(ageGateRequest),
            appHints,
            loginWebSocketService,
            { request ->
                `MenuOrderView$lambda$203$27$0`(
                    scope, ageConfirmedForCart, ageGateRequest, loginWebSocketService, appHints, cart,
                    activeSwipeLineId, stockChangedMessage, tableNumber, flowSkipsTable, eventId, flowRoute,
                    showFlow, tableTabsEnabled, tableIdentifier, checkingTable, flowResetKey, showTableTabChoice,
                    request
                )
            },
            { `MenuOrderView$lambda$37`(ageGateRequest, null) },
            Modifier.zIndex(161f)
        )

        // Hold sync is passed false while the checkout cover is shown. Its callback shrinks the
        // cart to the allowed quantities and returns what was reduced. The cart is only replaced
        // when something was actually reduced.
        CartHoldSync(
            CartStockGuard.holdQuantities(`MenuOrderView$lambda$6`(cart), loginWebSocketService),
            !`MenuOrderView$lambda$21`(showFlow),
            { allowed ->
                val result = CartStockGuard.demote(`MenuOrderView$lambda$6`(cart), allowed)
                if (result.reduced.isNotEmpty()) {
                    `MenuOrderView$lambda$7`(cart, result.cart)
                    // A demotion can remove the swiped line entirely. The swipe id is then cleared
                    // so it never points at a line that is no longer in the cart.
                    if (`MenuOrderView$lambda$81`(activeSwipeLineId) != null &&
                        `MenuOrderView$lambda$6`(cart).none { it.id == `MenuOrderView$lambda$81`(activeSwipeLineId) }
                    ) {
                        `MenuOrderView$lambda$82`(activeSwipeLineId, null)
                    }
                }
                result.reduced
            },
            Modifier.zIndex(170f)
        )

        // All the covers share zIndex 200. When several are open at once, the one placed later in
        // this Box is drawn on top.
        FullScreenCover(`MenuOrderView$lambda$21`(showFlow), zIndex = 200f) {
            `MenuOrderView$lambda$203$30`(
                loginWebSocketService, tableTabsEnabled, scope, eventId, tableIdentifier, tableDisplay,
                terminalRelay, flowRoute, flowSkipsTable, showFlow, tableNumber, checkingTable, flowResetKey,
                showTableTabChoice, cart, ageConfirmedForCart, confirmedOrderId, showOrderConfirmed
            )
        }
        FullScreenCover(`MenuOrderView$lambda$75`(showOrderConfirmed), zIndex = 200f) {
            `MenuOrderView$lambda$203$31`(
                tableDisplay, loginWebSocketService, eventId, confirmedOrderId, cart, tableNumber,
                showOrderConfirmed
            )
        }
        FullScreenCover(`MenuOrderView$lambda$110`(showOrders), zIndex = 200f) {
            `MenuOrderView$lambda$203$32`(
                scope, mode, eventId, loginWebSocketService, terminalRelay, showOrders, ordersTableFilter,
                ordersHighlightId, showSidebar, singlePayError, paymentSelection, orderForPayment, orderDetail
            )
        }
        FullScreenCoverItem(`MenuOrderView$lambda$45`(orderDetail), zIndex = 200f) { order ->
            `MenuOrderView$lambda$203$33`(eventId, orderDetail, order)
        }
        ServiceTerminalHost(serviceTerminal, eventId)
        FullScreenCover(`MenuOrderView$lambda$128`(showTapToPaySettings), zIndex = 200f) {
            BackHandler { `MenuOrderView$lambda$129`(showTapToPaySettings, false) }
            TapToPaySettingsView({ `MenuOrderView$lambda$129`(showTapToPaySettings, false) })
        }
        FullScreenCover(`MenuOrderView$lambda$145`(showStockRefill), zIndex = 200f) {
            `MenuOrderView$lambda$203$35`(eventId, showStockRefill)
        }
        FullScreenCover(`MenuOrderView$lambda$142`(showTableTabs), zIndex = 200f) {
            `MenuOrderView$lambda$203$36`(
                eventId, terminalRelay, scope, showTableTabs, showSidebar, orderDetail, tableNumber
            )
        }
        FullScreenCover(`MenuOrderView$lambda$125`(showTableEntry), zIndex = 200f) {
            `MenuOrderView$lambda$203$37`(
                loginWebSocketService, this@Box, lastTable, eventId, showTableEntry, tableNumber
            )
        }
        FullScreenCover(`MenuOrderView$lambda$131`(showDeposit), zIndex = 200f) {
            `MenuOrderView$lambda$203$38`(tapToPayAvailable, terminalRelay, showDeposit)
        }
        FullScreenCover(`MenuOrderView$lambda$134`(showWallet), zIndex = 200f) {
            `MenuOrderView$lambda$203$39`(tapToPayAvailable, showWallet)
        }
        FullScreenCoverItem(`MenuOrderView$lambda$42`(orderForPayment), zIndex = 200f) { order ->
            `MenuOrderView$lambda$203$40`(eventId, terminalRelay, paymentSelection, orderForPayment, stockAlert, order)
        }
        FullScreenCover(`MenuOrderView$lambda$119`(showMessages), zIndex = 200f) {
            `MenuOrderView$lambda$203$41`(eventId, showMessages)
        }
        FullScreenCover(`MenuOrderView$lambda$122`(showSupport), zIndex = 200f) {
            BackHandler { `MenuOrderView$lambda$123`(showSupport, false) }
            SupportView({ `MenuOrderView$lambda$123`(showSupport, false) })
        }
        FullScreenCover(`MenuOrderView$lambda$63`(showTableOverview), zIndex = 200f) {
            `MenuOrderView$lambda$203$43`(scope, loginWebSocketService, eventId, showTableOverview, showSidebar)
        }
    }

    AppSheet(loginWebSocketService.offlineSyncReport.isNotEmpty(), { loginWebSocketService.clearOfflineSyncReport() }) {
        `MenuOrderView$lambda$205`(loginWebSocketService)
    }

    AppSheetItem(`MenuOrderView$lambda$51`(infoItem), { `MenuOrderView$lambda$52`(infoItem, null) }) { item ->
        `MenuOrderView$lambda$207`(loginWebSocketService, infoVariant, infoItem, item)
    }

    val removeAllId = `MenuOrderView$lambda$99`(removeAllLineId)
    val removeAllLine = if (removeAllId != null) `MenuOrderView$lambda$6`(cart).firstOrNull { it.id == removeAllId } else null
    // The dialog is shown whenever an id is set. If the line is already gone, the message is
    // empty. The destructive action looks the line up again at tap time.
    AppAlertDialog(
        `MenuOrderView$lambda$99`(removeAllLineId) != null,
        "Produkt entfernen",
        if (removeAllLine != null) "Alle \"${removeAllLine.displayTitle}\" aus dem Warenkorb entfernen?" else "",
        listOf(
            AlertButton("Abbrechen", AlertButton.Role.Cancel) { `MenuOrderView$lambda$100`(removeAllLineId, null) },
            AlertButton("Produkt entfernen", AlertButton.Role.Destructive) {
                val lineId = `MenuOrderView$lambda$99`(removeAllLineId)
                val line = if (lineId != null) `MenuOrderView$lambda$6`(cart).firstOrNull { it.id == lineId } else null
                if (line != null) {
                    `MenuOrderView$removeLineCompletely`(cart, activeSwipeLineId, line)
                }
                `MenuOrderView$lambda$100`(removeAllLineId, null)
            }
        ),
        { `MenuOrderView$lambda$100`(removeAllLineId, null) }
    )

    AppAlertDialog(
        `MenuOrderView$lambda$102`(showClearCart),
        "Warenkorb leeren",
        "Wirklich alle Artikel aus dem Warenkorb entfernen?",
        listOf(
            AlertButton("Abbrechen", AlertButton.Role.Cancel) { },
            AlertButton("Alles entfernen", AlertButton.Role.Destructive) {
                // Clearing the cart also clears the swipe id, so it cannot refer to a removed
                // line.
                `MenuOrderView$lambda$7`(cart, emptyList())
                `MenuOrderView$lambda$82`(activeSwipeLineId, null)
            }
        ),
        { `MenuOrderView$lambda$103`(showClearCart, false) }
    )

    AppAlertDialog(
        `MenuOrderView$lambda$87`(roleInfoText) != null,
        "Hinweis",
        `MenuOrderView$lambda$87`(roleInfoText) ?: "",
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { `MenuOrderView$lambda$88`(roleInfoText, null) }),
        { `MenuOrderView$lambda$88`(roleInfoText, null) }
    )

    StockAndCancelAlerts(
        loginWebSocketService,
        stockAlert,
        { `MenuOrderView$lambda$217$0`(scope, showOrders) },
        { }
    )

    AppAlertDialog(
        `MenuOrderView$lambda$72`(stockChangedMessage) != null,
        "Bestand ge\u00e4ndert",
        `MenuOrderView$lambda$72`(stockChangedMessage),
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { `MenuOrderView$lambda$73`(stockChangedMessage, null) }),
        { `MenuOrderView$lambda$73`(stockChangedMessage, null) }
    )

    AppAlertDialog(
        `MenuOrderView$lambda$69`(singlePayError) != null,
        "Einzeln bezahlen nicht m\u00f6glich",
        `MenuOrderView$lambda$69`(singlePayError),
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { `MenuOrderView$lambda$70`(singlePayError, null) }),
        { `MenuOrderView$lambda$70`(singlePayError, null) }
    )

    // This alert is driven directly by the service state. OK and dismiss both reset that state,
    // which also hides the alert.
    val markPaidFailure = loginWebSocketService.markPaidState as? MarkPaidState.Failed
    AppAlertDialog(
        markPaidFailure != null,
        "Bezahlung nicht gespeichert",
        if (markPaidFailure != null) {
            // The server message is followed by a blank line and a fixed note that the order is
            // still open.
            markPaidFailure.message + "\n\nDie Bestellung ist weiterhin offen und muss erneut abgeschlossen werden."
        } else {
            ""
        },
        listOf(
            AlertButton(
                "Bestellungen \u00f6ffnen",
                action = { `MenuOrderView$lambda$222$0`(loginWebSocketService, scope, showOrders) }
            ),
            AlertButton("OK", AlertButton.Role.Cancel) { loginWebSocketService.resetMarkPaidState() }
        ),
        { loginWebSocketService.resetMarkPaidState() }
    )

    AppAlertDialog(
        `MenuOrderView$lambda$137`(tapToPayError) != null,
        "Tap to Pay nicht m\u00f6glich",
        `MenuOrderView$lambda$137`(tapToPayError) ?: "",
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { `MenuOrderView$lambda$138`(tapToPayError, null) }),
        { `MenuOrderView$lambda$138`(tapToPayError, null) }
    )

    AppAlertDialog(
        `MenuOrderView$lambda$160`(writeToTableError) != null,
        "Nicht auf den Tisch geschrieben",
        `MenuOrderView$lambda$160`(writeToTableError) ?: "",
        listOf(AlertButton("OK", AlertButton.Role.Cancel) { `MenuOrderView$lambda$161`(writeToTableError, null) }),
        { `MenuOrderView$lambda$161`(writeToTableError, null) }
    )
}
