/*
 * Runs the payment screen of one order or of a whole table: the caller's data goes into a
 * PaymentViewState, and the composables here read and set that state without keeping any rule of
 * their own. PaymentView and TablePaymentHost build the state, hand it their callbacks and run a
 * one-time restore; both then draw PaymentScreen. PaymentScreen stacks the overview, the method
 * sheet and the full-screen method views, and reacts to server answers about submitting the order
 * and marking it paid. A paid part goes through commitPart, which books the money on the state and
 * then, by payload kind, commits a split share, a selection or the whole rest. The sheet and the
 * method views are driven by two values: the state's checkoutPayload and the local openMethod.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.FullScreenCover
import ch.dranera.taporder.core.AppSheet
import ch.dranera.taporder.core.AlertButton
import ch.dranera.taporder.core.AppAlertDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.LocalLoginService
import ch.dranera.taporder.core.OnChange
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.bold
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.monospacedDigit
import ch.dranera.taporder.core.pressable
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemBackground
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemPurple
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.systemTeal
import java.util.UUID

/**
 * Die Zahlungsansicht einer Bestellung (neu aus dem Warenkorb oder fortgesetzt): Betrag gesamt,
 * prozentual aufgeteilt oder pro Artikel kassieren, je Teilzahlung eine Zahlart (Bar, Karte per
 * Tap to Pay, TWINT, Wertkarte extern, Bons). Der Zustand liegt in [PaymentViewState]; der
 * Abschluss auf dem Server läuft über dessen handleFinish/markAsPaidOnServer.
 *
 * [orderId] ist die fortgesetzte Bestellung (0 = neue Bestellung aus [cart]); [onResumed] meldet
 * die vollständig bezahlten Zeilen und die Bestell-ID, [onCancel] das Schliessen ohne Abschluss.
 * [screen] ist das gekoppelte Kartenterminal (ein Handy); solange es verbunden ist, kassiert es Karte und TWINT.
 */
@Composable
internal fun PaymentView(
    barId: Int,
    tableId: String,
    tableDisplay: String,
    cart: List<CartLine>,
    orderId: Int,
    order: ServerOrderModel?,
    onCancel: () -> Unit,
    onResumed: (Set<UUID>, Int) -> Unit,
    screen: BarRelaySocket?,
    ageCheck: AgeCheckConfirmation? = null,
) {
    // The login service from the composition is both the state's server link and the source of the
    // state flows watched in PaymentScreen.
    val service = LocalLoginService.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so the state is built once from the first call's arguments; a later
    // cart, orderId or order passed in does not rebuild it.
    val state = remember {
        PaymentViewState(
            eventId = barId,
            tableIdentifier = tableId,
            cart = cart,
            resumeOrderId = orderId,
            resumeOrder = order,
            loginWebSocketService = service,
            scope = scope,
        )
    }
    // The callbacks and ageCheck are set again on every recomposition, so the state always calls
    // the caller's newest lambdas even though it was built only once.
    state.onClose = onCancel
    state.onCompleted = onResumed
    state.ageCheck = ageCheck

    // Runs once after the first composition. A resumed order already exists on the server, so it
    // is marked sent and published before its saved progress is restored.
    LaunchedEffect(Unit) {
        if (order != null) {
            state.lastOrderId = order.id
            state.orderSent = true
            state.orderPublished = true
            state.restoreProgressFromResumedOrder()
        }
        // Comes after the restore. Per-item mode is dropped to total when the state does not allow
        // it, so the mode picker never opens in a mode it hides.
        if (!state.allowPerItem && state.mode == Mode.perItem) state.mode = Mode.total
    }
    // The orderId passed on is the caller's, which is 0 for a new order; PaymentScreen prefers the
    // state's lastOrderId once that is above 0.
    PaymentScreen(state, orderId, tableDisplay, onCancel, screen)
}

/**
 * Die Zahlungsansicht zu einem [PaymentViewState] (Einzelbestellung oder Tisch): Übersicht,
 * Zahlart-Auswahl, die Bildschirme der Zahlarten und die Handler für Server-Antworten.
 */
@Composable
private fun PaymentScreen(
    state: PaymentViewState,
    orderId: Int,
    tableDisplay: String,
    onCancel: () -> Unit,
    relay: BarRelaySocket?,
) {
    // Every server call and state flow on this screen goes through the state's own service, so
    // this screen and the state share one connection.
    val service = state.loginWebSocketService
    // The paired card terminal (a phone) charges card and TWINT while it is connected.
    val terminal = relay?.takeIf { it.peerConnected }
    // The method screen opened from the checkout sheet ("cash", "card", "twint", "other", "bon", "wallet").
    val openMethod = remember { mutableStateOf<String?>(null) }
    // Kept outside the cover because CashPaymentView reports its details in a separate callback
    // before the paid callback, which then reads them here.
    val cashDetails = remember { mutableStateOf<CashPaymentDetails?>(null) }

    // Submit answer of a new order: take over the order id and the server positions, then run
    // what waited for the order (payment sheet, progress step, finish).
    OnChange(service.orderSubmitState) { submit ->
        when (submit) {
            is OrderSubmitState.Submitted -> {
                // The id is taken over first, so that the queued action, the progress save and
                // handleFinish below all see the new order id.
                state.lastOrderId = submit.orderId
                state.orderSent = true
                state.applySubmittedItemIds()
                state.waitingForOrderBeforePayment = false
                // The action is cleared before it runs, so it runs only once, and an action that
                // it queues anew is not wiped out afterwards.
                state.afterOrderExists?.let { action ->
                    state.afterOrderExists = null
                    action()
                }
                state.pendingProgressStep?.let { step ->
                    state.pendingProgressStep = null
                    state.savePaymentProgressToServer(step)
                }
                // The finish comes last, after the queued action and the progress step, so the
                // finish works on the state those two left behind.
                if (state.finishAfterSubmit) {
                    state.finishAfterSubmit = false
                    state.handleFinish()
                }
            }
            is OrderSubmitState.Failed -> {
                // When handleItemNotAllowed returns false the server message is shown as is. The
                // flags and the queued action are cleared either way, so nothing that waited for
                // the order runs after a failed submit.
                if (!state.handleItemNotAllowed()) state.orderError = submit.message
                state.didSubmitOrder = false
                state.waitingForOrderBeforePayment = false
                state.afterOrderExists = null
                state.finishAfterSubmit = false
            }
            else -> {}
        }
    }

    // Wallet redemption at the finish: wait for the server's answer like the bon handlers do.
    OnChange(service.markPaidState) { paid ->
        if (!state.awaitingWalletResult) return@OnChange
        // Only acts while a wallet redemption is awaited, so mark-paid answers to other calls are
        // ignored. The flag is cleared before the handler runs, so a later answer is not handled
        // twice.
        when (paid) {
            is MarkPaidState.Succeeded -> {
                state.awaitingWalletResult = false
                state.finishAfterBonResult()
            }
            is MarkPaidState.Failed -> {
                state.awaitingWalletResult = false
                state.handleWalletFailure(paid.message, service.markPaidFailureCode, service.markPaidWalletFailure)
            }
            else -> {}
        }
    }

    // While the order is published but not paid, back would leave it open at the stations.
    BackHandler {
        // While the order is published but not paid, back only raises the hint dialog; otherwise
        // it closes the payment.
        if (state.isBackLockedByPublish) state.publishedBackHint = true else state.closePayment()
    }

    // The bon handlers wrap the takeover handlers, which wrap the overview. Each wrapper reads and
    // writes the state through its binding properties and calls back into it on a result.
    PaymentBonHandlers(
        service = service,
        awaitingBonResult = state.awaitingBonResultBinding,
        awaitingResumeQuote = state.awaitingResumeQuoteBinding,
        bonQuote = state.bonQuoteBinding,
        failureMessage = state.bonFailureMessageBinding,
        onSucceeded = { state.finishAfterBonResult() },
        onFailed = { message, code -> state.handleBonFailure(message, code) },
        onNoReply = { message -> state.handleBonNoReply(message) },
    ) {
        // Until the state has an order id of its own, takeover events are matched against the id
        // the caller passed in. onKeepOpen does nothing.
        PaymentTakeoverHandlers(
            service = service,
            ownOrderId = if (state.lastOrderId > 0) state.lastOrderId else orderId,
            busy = state.zahlungLaeuft,
            released = state.releasedByOrganizerBinding,
            dismissed = state.takeoverDismissedBinding,
            onReleased = { state.beendeNachFreigabe() },
            onKeepOpen = { },
            onBusyEnded = { state.pruefeWartendeFreigabe() },
            onCloseAfterRelease = {
                state.releasedByOrganizer = false
                onCancel()
            },
            onCloseAfterDismiss = {
                state.takeoverDismissed = false
                onCancel()
            },
        ) {
            // A method picked in the sheet is only recorded in openMethod; the sheet and the cover
            // below decide what shows for it.
            PaymentOverview(state, tableDisplay) { openMethod.value = it }
        }
    }

    // Zahlart-Auswahl für die offene Teilzahlung.
    val payload = state.checkoutPayload
    // Shown only while a payload is set and no method screen is open. Closing a method screen sets
    // openMethod back to null, so the sheet comes back as long as the payload is still set.
    AppSheet(visible = payload != null && openMethod.value == null, onDismiss = { state.checkoutPayload = null }) {
        if (payload != null) {
            // Bons are offered only if both the payload and the state allow them. A payload that
            // was partly covered by bons has allowBons set to false, so bons drop out of the
            // sheet.
            PaymentMethodSheet(
                amount = checkoutAmount(state, payload),
                title = payload.splitLabel ?: "Zahlart wählen",
                allowBons = payload.allowBons && state.bonCheckoutAllowed,
                allowWallet = state.walletCheckoutAllowed,
                settings = service.eventSettings,
                terminal = terminal != null,
                onSelect = { method -> openMethod.value = method },
                onCancel = { state.checkoutPayload = null },
            )
        }
    }

    // Die Bildschirme der einzelnen Zahlarten.
    val method = openMethod.value
    // The amount is worked out once per composition and passed to both the method view and
    // commitPart, so the booked part matches what was charged.
    if (payload != null && method != null) {
        val amount = checkoutAmount(state, payload)
        // Every completion closes the method screen before committing, so the screen is gone
        // before the state changes what follows.
        val close = { openMethod.value = null }
        FullScreenCover(visible = true) {
            // Keyed on the method alone: 350 ms after a paid split part the next part is offered anew
            // (commitSplitPayment); when staff opened it already, its payload is replaced under the open
            // method screen, which goes on (a new relay charge screen would send a second charge).
            key(method) {
                // The guarded card/twint branch comes first: with a connected terminal both
                // methods go to the relay screen, and only without one does "card" reach Tap to
                // Pay and "twint" reach the TWINT view.
                when (method) {
                    "cash" -> CashPaymentView(amount, onCashDetails = { cashDetails.value = it }) { paid, tip ->
                        close()
                        // The cash details are cleared after every result, paid or not, so the
                        // next cash part does not carry old details.
                        if (paid) commitPart(state, payload, "cash", amount, tip, emptyList(), cash = cashDetails.value)
                        cashDetails.value = null
                    }
                    in setOf("card", "twint") if terminal != null -> BarRelayChargeView(
                        terminal, method, amount, service.eventSettings?.twintQrPath.orEmpty(),
                        reference = if (state.lastOrderId > 0) "order:${state.lastOrderId}" else null,
                    ) { paid ->
                        close()
                        // The relay gives no tip, so the part books 0.0. Only card gets the
                        // terminal via value; TWINT through the terminal has via null.
                        if (paid) commitPart(state, payload, method, amount, 0.0, emptyList(), via = PaymentPartDraft.VIA_TERMINAL.takeIf { method == "card" })
                    }
                    "card" -> StripeTapToPayView(
                        targetAmount = amount,
                        reference = if (state.lastOrderId > 0) "order:${state.lastOrderId}" else null,
                    ) { paid, tip ->
                        close()
                        // A card part paid on this device is tagged as Tap to Pay, together with
                        // the tip that the view reports.
                        if (paid) commitPart(state, payload, "card", amount, tip, emptyList(), via = PaymentPartDraft.VIA_TAP_TO_PAY)
                    }
                    "twint" -> TwintPaymentView(amount, service.eventSettings?.twintQrPath) { paid, tip ->
                        close()
                        if (paid) commitPart(state, payload, "twint", amount, tip, emptyList())
                    }
                    "other" -> WertkartePaymentView(amount, service.eventSettings?.wertkarteConfirmPhoto == true) { paid, photos ->
                        close()
                        // External stored-value parts carry their receipt photos and no tip.
                        if (paid) commitPart(state, payload, "other", amount, 0.0, photos)
                    }
                    "bon" -> BonPaymentView(
                        lines = bonLines(state, payload),
                        orderId = if (state.lastOrderId > 0) state.lastOrderId else orderId,
                        initialRedemptions = state.pendingBons,
                        onCancel = close,
                        onConfirm = { bons, quote ->
                            close()
                            if (quote.isFullyCovered) {
                                // Bons that cover the whole selection are committed at once; a
                                // partial cover is kept as pending bons and the rest stays payable
                                // with money.
                                state.commitBonCheckout(payload.selection, bons, quote)
                            } else {
                                // The bons cover a part; the rest stays open in the sheet for a money method.
                                state.pendingBons = bons
                                state.bonQuote = quote
                                state.bonCheckoutSelection = payload.selection
                                // The payload object itself is changed, so the sheet that opens
                                // again for the rest no longer offers bons for it.
                                payload.allowBons = false
                            }
                        },
                    )
                    // The wallet pays the whole part; the card is charged with the finish (mark_paid).
                    "wallet" -> WalletPayView(
                        amount, bonLines(state, payload), if (state.lastOrderId > 0) state.lastOrderId else orderId, restAllowed = false, onCancel = close,
                    ) { draft, quote ->
                        close()
                        // The redemption is stored on the state first. commitPart then gets amount
                        // 0.0 and method "wallet", so no money part is added and only the
                        // selection or split is marked paid.
                        state.commitWalletCheckout(draft, quote)
                        commitPart(state, payload, "wallet", 0.0, 0.0, emptyList())
                    }
                }
            }
        }
    }

    // The hint for a published, unpaid order. "Zahlung freigeben" closes the payment the same way
    // as back would when the order is not locked.
    AppAlertDialog(
        visible = state.publishedBackHint,
        title = "Bestellung ist schon unterwegs",
        message = "Die Bestellung wurde an die Stationen geschickt, ist aber noch nicht bezahlt. " +
            "Bitte kassieren oder die Zahlung über «Abbrechen» freigeben.",
        buttons = listOf(
            AlertButton("Weiter kassieren", AlertButton.Role.Cancel) { state.publishedBackHint = false },
            AlertButton("Zahlung freigeben", AlertButton.Role.Destructive) {
                state.publishedBackHint = false
                state.closePayment()
            },
        ),
        onDismiss = { state.publishedBackHint = false },
    )
    // Shows the wallet failure message set by handleWalletFailure; dismissing clears it so the
    // dialog goes away.
    AppAlertDialog(
        visible = state.walletFailureMessage != null,
        title = "Wertkarte",
        message = state.walletFailureMessage.orEmpty(),
        buttons = listOf(AlertButton("OK", AlertButton.Role.Cancel) { state.walletFailureMessage = null }),
        onDismiss = { state.walletFailureMessage = null },
    )
}

/** Betrag der offenen Teilzahlung: fester Betrag (Gesamt/Split) oder die gewählten Artikel. */
private fun checkoutAmount(state: PaymentViewState, payload: CheckoutPayload): Double {
    // A fixed amount is capped at the open amount, except for split parts. Example: fixed 30.00
    // with 25.00 still open gives 25.00; a split share of 12.50 stays 12.50.
    val fixed = payload.fixedAmount
    if (fixed != null) return if (payload.isSplitPayment) fixed else minOf(fixed, state.openAmount)
    // Without a fixed amount the selected units are priced. Example: 2 units at 4.50 plus 1 unit
    // at 3.00 gives 12.00; cart lines not in the selection count 0.
    return state.cart.sumOf { (payload.selection[it.id] ?: 0) * it.unitCharge }
}

/** Die gewählten Mengen als Zeilen für die Bon-Prüfung. */
private fun bonLines(state: PaymentViewState, payload: CheckoutPayload): List<BonPaymentLine> =
    state.cart.mapNotNull { line ->
        val quantity = payload.selection[line.id] ?: 0
        // Cart lines with no selected units are left out, so the bon check sees only the units
        // being paid now.
        if (quantity <= 0) null
        else BonPaymentLine(line.id, line.item.itemId, line.displayTitle, quantity, line.unitCharge)
    }

/**
 * Bucht eine kassierte Teilzahlung: Zahlart, Trinkgeld, Belegfotos und der Geldanteil werden
 * vermerkt, dann gilt die Auswahl (bzw. die Split-Person) als bezahlt.
 */
private fun commitPart(
    state: PaymentViewState,
    payload: CheckoutPayload,
    method: String,
    amount: Double,
    tip: Double,
    photos: List<PaymentPhotoPayload>,
    via: String? = null,
    cash: CashPaymentDetails? = null,
) {
    // Tips up to 0.001 are treated as none, so rounding noise does not add a tip row.
    Haptics.success()
    state.pendingPaymentMethod = method
    if (PaymentPartDraft.isMoney(method)) state.lastMoneyMethod = method
    if (tip > 0.001) state.accumulatedTip += tip
    // Photos build up over parts; only money parts are booked below, and their tip is clamped to
    // zero or more.
    if (photos.isNotEmpty()) state.pendingPaymentPhotos = state.pendingPaymentPhotos + photos
    // A wallet part is no money part: the redemption goes with the finish.
    if (PaymentPartDraft.isMoney(method)) state.paymentParts = state.paymentParts + PaymentPartDraft(
        method = method,
        amount = amount,
        tip = maxOf(0.0, tip),
        via = via,
        cash = cash,
        photos = photos.isNotEmpty(),
    )
    // The branch order matters. A split part advances the split; a non-empty selection commits
    // those units; an empty selection pays everything, saves the "items_paid" step and finishes at
    // once.
    when {
        payload.isSplitPayment -> state.commitSplitPayment()
        payload.selection.isNotEmpty() -> state.commitCheckout(payload.selection)
        else -> {
            state.markAllPaid()
            state.checkoutPayload = null
            state.savePaymentProgressToServer("items_paid")
            state.handleFinish()
        }
    }
}

/** Hauptinhalt: Kopf, Modus, Positionen bzw. Betrag, Summen und Abschluss. */
@Composable
private fun PaymentOverview(state: PaymentViewState, tableDisplay: String, onOpenMethod: (String) -> Unit) {
    // A panel header on top, a scrolling body limited to 720 dp wide, and a fixed action button
    // below a divider.
    Column(Modifier.fillMaxSize().background(Color.systemBackground)) {
        // The header's cancel follows the same lock as the back handler, so both ways out show the
        // hint while the order is published.
        Box(Modifier.fillMaxWidth().background(Color.appPanelBackground).statusBarsPadding()) {
            PaymentPageHeader(
                title = if (tableDisplay.isNotEmpty()) "Bezahlen · $tableDisplay" else "Bezahlen",
                onCancel = {
                    if (state.isBackLockedByPublish) state.publishedBackHint = true else state.closePayment()
                },
            )
        }
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The open amount is shown large with monospaced digits; the line below compares
                // it with the total, or reads "Alles bezahlt".
                Text(
                    fmtChf(state.openAmount),
                    style = AppFont.system(40, androidx.compose.ui.text.font.FontWeight.Bold).monospacedDigit(),
                    color = Color.label,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                Text(
                    if (state.isFullyPaid) "Alles bezahlt" else "Offen von ${fmtChf(state.totalAmount)}",
                    style = AppFont.subheadline,
                    color = Color.secondaryLabel,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
                // Carry-over and progress warnings are orange, a server total notice is blue and
                // an order error (further down) is red.
                state.tableCarryMessage?.let { Notice(it, Color.systemOrange) }
                state.progressWarning?.let { Notice(it, Color.systemOrange) }
                state.serverTotalNotice?.let { Notice(it, Color.systemBlue) }
                // Once everything is paid, neither the mode picker nor the mode controls are
                // shown; total mode has no controls of its own.
                if (!state.isFullyPaid) ModePicker(state)
                when {
                    state.isFullyPaid -> {}
                    state.mode == Mode.perItem -> PerItemList(state)
                    state.mode == Mode.percent -> SplitControls(state)
                    else -> {}
                }
                // Bons and wallet rows come with a remove action from the state; the tip and
                // collected rows have none.
                if (state.pendingBons.isNotEmpty()) {
                    CreditRow("ticket.fill", "Bons", state.bonCoveredAmount, state.pendingBonsRemoveAction)
                }
                state.pendingWallet?.let { CreditRow("wallet.pass", "Wertkarte ••••${it.codeShort}", it.amount, state.pendingWalletRemoveAction) }
                if (state.accumulatedTip > 0.001) {
                    CreditRow("hand.thumbsup.fill", "Trinkgeld", state.accumulatedTip, null)
                }
                if (state.collectedAmount > 0.001) {
                    CreditRow("banknote", "Kassiert", state.collectedAmount, null)
                }
                state.orderError?.let { Notice(it, Color.systemRed) }
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
        Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
            when {
                // Fully paid or free orders get the finish button. It stays enabled while
                // zahlungLaeuft is set only if everything is paid, and a free order is marked all
                // paid before finishing.
                state.isFullyPaid || state.isFreeOrder -> PrimaryButton("Bezahlung abschliessen", Color.systemGreen, enabled = !state.zahlungLaeuft || state.isFullyPaid) {
                    if (state.isFreeOrder && !state.isFullyPaid) state.markAllPaid()
                    state.handleFinish()
                }
                state.mode == Mode.perItem -> PrimaryButton(
                    if (state.hasSelection) "Auswahl kassieren · ${fmtChf(state.selectedAmount)}" else "Artikel wählen",
                    Color.accentColor,
                    enabled = state.hasSelection,
                ) { state.showCheckoutForSelection() }
                // The counter is capped at splitCount. Example: with 3 persons and 2 paid it reads
                // "Zahlung 3 von 3", and after the third it still reads 3 von 3.
                state.mode == Mode.percent -> PrimaryButton(
                    "Zahlung ${minOf(state.splitPaidPersons + 1, state.splitCount)} von ${state.splitCount} kassieren",
                    Color.accentColor,
                    enabled = true,
                ) { state.startSplitPayment() }
                else -> PrimaryButton("Kassieren · ${fmtChf(state.openAmount)}", Color.accentColor, enabled = true) {
                    // In total mode the payload is opened only once the order exists, with the
                    // open units as selection and the open amount as fixed amount.
                    state.withExistingOrder {
                        state.checkoutPayload = CheckoutPayload(
                            state.openSelectionSnapshot(),
                            fixedAmount = state.openAmount,
                            allowBons = state.bonCheckoutAllowed,
                        )
                    }
                }
            }
        }
    }
}

/** Gesamt / Prozentual / Pro Artikel (nur bei mehr als einer zahlbaren Einheit). */
@Composable
private fun ModePicker(state: PaymentViewState) {
    // Per-item mode is left out of the picker unless the state allows it.
    val modes = Mode.allCases.filter { it != Mode.perItem || state.allowPerItem }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.secondarySystemBackground).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // A mode other than the selected one is locked once more than 0.001 is paid or a split
        // person is paid, so a mode that already took money cannot be left.
        modes.forEach { mode ->
            val selected = state.mode == mode
            // Switching is locked once money was collected in the current mode.
            val locked = !selected && (state.paidAmount > 0.001 || state.splitPaidPersons > 0)
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) Color.systemBackground else Color.Transparent)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = !locked,
                    ) {
                        Haptics.selection()
                        state.mode = mode
                        // A mode switch drops the per-item selection, so no units chosen under an
                        // old mode are carried over.
                        state.selectedQuantities = emptyMap()
                    }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    mode.rawValue,
                    style = if (selected) AppFont.subheadline.bold() else AppFont.subheadline,
                    color = if (locked) Color.secondaryLabel else Color.label,
                )
            }
        }
    }
}

/** Pro Artikel: je Zeile die noch offene Menge, antippen wählt eine Einheit mehr (bis offen). */
@Composable
private fun PerItemList(state: PaymentViewState) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground),
    ) {
        // Only payableCart lines are listed; the paid and selected counts are looked up by line
        // id, with 0 when missing.
        state.payableCart.forEachIndexed { index, line ->
            if (index > 0) HorizontalDivider(thickness = 0.5.dp, color = Color.separator)
            val paid = state.paidQuantities[line.id] ?: 0
            // Clamped at zero, so a line paid beyond its quantity shows 0 open and cannot be
            // tapped.
            val open = maxOf(0, line.quantity - paid)
            val selected = state.selectedQuantities[line.id] ?: 0
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = open > 0,
                    ) {
                        // Each tap adds one unit; past the open quantity it starts over at zero.
                        Haptics.selection()
                        // Example: open 3, tapping from 3 goes back to 0. A line at 0 is removed
                        // from the map, so the selection never holds zero entries.
                        val next = if (selected >= open) 0 else selected + 1
                        state.selectedQuantities = state.selectedQuantities.toMutableMap().also {
                            if (next > 0) it[line.id] = next else it.remove(line.id)
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reads "2/3" while units are selected, otherwise "3×" for the open count.
                Text(
                    if (selected > 0) "$selected/$open" else "${open}×",
                    style = AppFont.headline.monospacedDigit(),
                    color = if (selected > 0) Color.accentColor else Color.label,
                )
                Column(Modifier.weight(1f)) {
                    Text(line.displayTitle, style = AppFont.body, color = if (open > 0) Color.label else Color.secondaryLabel)
                    if (paid > 0) Text("$paid bezahlt", style = AppFont.caption, color = Color.systemGreen)
                }
                // The price is for the open units, but at least one. Example: unit 4.50 with 2
                // open shows 9.00; a fully paid line shows 4.50.
                Text(fmtChf(line.unitCharge * maxOf(open, 1)), style = AppFont.body.monospacedDigit(), color = Color.secondaryLabel)
            }
        }
    }
}

/** Prozentual: Anzahl Personen (2–50) und der Anteil pro Person. */
@Composable
private fun SplitControls(state: PaymentViewState) {
    // Shows the person count, the share per person and how many persons have paid, with the step
    // buttons at the end.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text("Aufteilen auf ${state.splitCount} Personen", style = AppFont.body, color = Color.label)
            Text("je ${fmtChf(state.splitShare)} · ${state.splitPaidPersons} bezahlt", style = AppFont.caption, color = Color.secondaryLabel)
        }
        // The count can't drop below the persons already paid (or 2), nor exceed 50.
        val canChange = state.splitPaidPersons == 0
        // The buttons keep the count within 2 to 50, and both are disabled as soon as any person
        // has paid.
        StepButton("minus.circle.fill", enabled = canChange && state.splitCount > 2) { state.splitCount -= 1 }
        StepButton("plus.circle.fill", enabled = canChange && state.splitCount < 50) { state.splitCount += 1 }
    }
}

/**
 * A tappable symbol that gives haptic feedback before its action and is grey when disabled.
 */
@Composable
private fun StepButton(icon: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.pressable().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled,
        ) {
            Haptics.selection()
            onClick()
        },
    ) {
        SymbolIcon(icon, size = 28.dp, tint = if (enabled) Color.accentColor else Color.systemGray)
    }
}

/**
 * A credit line with icon, title and amount; the red remove mark appears only when a remove action
 * is given.
 */
@Composable
private fun CreditRow(icon: String, title: String, amount: Double, onRemove: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.secondarySystemBackground)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon(icon, size = 17.dp, tint = Color.secondaryLabel)
        Text(title, style = AppFont.subheadline, color = Color.label, modifier = Modifier.weight(1f))
        Text(fmtChf(amount), style = AppFont.subheadline.monospacedDigit(), color = Color.label)
        if (onRemove != null) {
            Box(Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onRemove() }) {
                SymbolIcon("xmark.circle.fill", size = 20.dp, tint = Color.systemRed)
            }
        }
    }
}

/**
 * A note with a tinted background at 12 % alpha and an icon in the full tint.
 */
@Composable
private fun Notice(text: String, tint: Color) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(tint.copy(alpha = 0.12f)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SymbolIcon("exclamationmark.circle.fill", size = 16.dp, tint = tint)
        Text(text, style = AppFont.footnote, color = Color.label)
    }
}

/**
 * A full-width button; when disabled it turns grey and ignores taps.
 */
@Composable
private fun PrimaryButton(title: String, tint: Color, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) tint else Color.systemGray)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, style = AppFont.headline, color = Color.White)
    }
}

/**
 * Zahlart-Auswahl einer Teilzahlung: nur die am Anlass freigegebenen Zahlarten, deren Betrags-
 * grenze den Betrag zulässt; Bons nur, wo der Aufrufer sie erlaubt.
 */
@Composable
private fun PaymentMethodSheet(
    amount: Double,
    title: String,
    allowBons: Boolean,
    allowWallet: Boolean,
    settings: EventSettingsModel?,
    terminal: Boolean,
    onSelect: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // A local type that holds only the four money methods; bons and wallet are added as separate
    // rows.
    data class Option(val method: String, val title: String, val icon: String, val tint: Color)
    val all = listOf(
        Option("cash", "Bar", "banknote", Color.systemGreen),
        Option("card", "Karte (Tap to Pay)", "wave.3.right.circle.fill", Color.systemBlue),
        Option("twint", "TWINT", "qrcode", Color.systemPurple),
        Option("other", "Wertkarte (extern)", "creditcard.fill", Color.systemGray),
    )
    // Without settings every money method is offered; otherwise the event's list and limits.
    val offered = all.filter { option ->
        val listed = settings == null || settings.paymentMethods.isEmpty() ||
            settings.paymentMethods.any { it.equals(option.method, ignoreCase = true) }
        /**
         * A method must be listed (no settings or an empty list allows all; names match ignoring
         * case) and within the event's limits for this amount. Card also needs the terminal or Tap
         * to Pay support on the device.
         */
        listed && (settings?.allowsMethod(option.method, amount) ?: true) &&
            (option.method != "card" || terminal || TapToPayDeviceSupport.getStatus().isSupported)
    }
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = AppFont.headline, color = Color.label)
        Text(fmtChf(amount), style = AppFont.title2.bold().monospacedDigit(), color = Color.label)
        offered.forEach { option ->
            MethodRow(option.title, option.icon, option.tint, settings?.limitHint(option.method).orEmpty()) { onSelect(option.method) }
        }
        if (allowBons) MethodRow("Bon / Helferbon", "ticket.fill", Color.systemOrange, "") { onSelect("bon") }
        if (allowWallet) MethodRow("Wertkarte Tap&Order", "wallet.pass", Color.systemTeal, "") { onSelect("wallet") }
        // The warning shows only when no money method, bon or wallet row is offered at all.
        if (offered.isEmpty() && !allowBons && !allowWallet) {
            Text("Für diesen Betrag ist keine Zahlart freigegeben.", style = AppFont.footnote, color = Color.systemRed)
        }
        Spacer(Modifier.padding(2.dp))
        Box(
            Modifier.fillMaxWidth().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancel() }
                .padding(vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) { Text("Abbrechen", style = AppFont.body, color = Color.accentColor) }
    }
}

/**
 * A method row with a bold title, an optional hint line under it and a chevron; a tap gives haptic
 * feedback and then selects.
 */
@Composable
private fun MethodRow(title: String, icon: String, tint: Color, hint: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .pressable()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.secondarySystemBackground)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                Haptics.selection()
                onClick()
            }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolIcon(icon, size = 22.dp, tint = tint)
        Column(Modifier.weight(1f)) {
            Text(title, style = AppFont.body.bold(), color = Color.label)
            if (hint.isNotEmpty()) Text(hint, style = AppFont.caption, color = Color.secondaryLabel)
        }
        SymbolIcon("chevron.right", size = 14.dp, tint = Color.secondaryLabel)
    }
}

/**
 * Sammelzahlung eines Tisches: alle offenen Bestellungen von [tableNumber] in einem Warenkorb,
 * kassiert wie eine Einzelbestellung und gemeinsam abgeschlossen ([onPaid]). [initialCash] ist
 * ein übernommener Zwischenstand; ändert sich der Tisch während der Zahlung, meldet
 * [onTableChanged] den aktuellen Zwischenstand.
 */
@Composable
internal fun TablePaymentHost(
    eventId: Int,
    tableNumber: String,
    title: String,
    orders: List<ServerOrderModel>,
    barRelay: BarRelaySocket?,
    initialCash: TablePaymentCarry?,
    onClose: () -> Unit,
    onPaid: () -> Unit,
    onTableChanged: (TablePaymentCarry) -> Unit,
) {
    // Builds the same payment state as PaymentView, but from all the table's orders at once.
    val service = LocalLoginService.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so the cart and the table orders are fixed at first composition. Each
    // cart line is copied with its own order's id, and the orders count as sent from the start.
    val state = remember {
        PaymentViewState(
            eventId = eventId,
            tableIdentifier = tableNumber,
            cart = orders.flatMap { order -> cartFromOrder(order, service.menuData).map { it.copy(orderId = order.id) } },
            resumeOrderId = 0,
            resumeOrder = null,
            loginWebSocketService = service,
            scope = scope,
            tableOrders = orders,
            tableCarry = initialCash,
        // The table's orders exist already: the payment never submits them again.
        ).also { it.orderSent = true }
    }
    state.onClose = onClose
    // The line ids and the order id that the state reports are dropped; a table only needs to know
    // that it was paid.
    state.onCompleted = { _, _ -> onPaid() }
    state.onTableChanged = onTableChanged
    LaunchedEffect(Unit) {
        // Runs once: restores progress from the table orders, then applies any carried-over state,
        // then falls back from per-item mode if it is not allowed.
        state.restoreProgressFromTableOrders(null)
        initialCash?.let { state.applyTableCarry(it, "Übernommener Zwischenstand") }
        if (!state.allowPerItem && state.mode == Mode.perItem) state.mode = Mode.total
    }
    // Table results go through their own handlers. Success reports the fully paid lines through
    // onCompleted, which ends in onPaid; no reply only shows the message as an order error.
    TablePaymentResultHandlers(
        service = service,
        awaiting = state.awaitingTableResultBinding,
        onSucceeded = { state.onCompleted(state.fullyPaidLineIds, 0) },
        onFailed = { message, code -> state.handleTableFailure(message, code) },
        onNoReply = { message -> state.orderError = message },
    ) {
        // The first table order's id, or 0 for no orders, stands as the order id for takeover and
        // bon calls until the state has one of its own.
        PaymentScreen(state, orders.firstOrNull()?.id ?: 0, title, onClose, barRelay)
    }
}
