/*
 * Holds the Compose state of one payment screen, for a single order or for all open orders of a
 * table. Every shown amount is derived from the cart, the paid units per line, and credits from
 * bons, wallet, split payments and carried table progress. Each payment step updates that state,
 * saves it through savePaymentProgressToServer and, once isFullyPaid holds, reaches handleFinish.
 * handleFinish may first submit or publish the order, then calls markAsPaidOnServer. An organizer
 * release or a table change is held back while zahlungLaeuft is true and must be re-checked
 * through the matching pruefe method.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.fmt2
import java.util.Optional
import java.util.UUID
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Geteilter Zustand der Zahlungsansicht. Der Abschluss auf dem Server laeuft
 * zentral ueber [markAsPaidOnServer].
 */
@Suppress("PropertyName")
internal class PaymentViewState(
    val eventId: Int,
    val tableIdentifier: String,
    cart: List<CartLine>,
    val resumeOrderId: Int,
    val resumeOrder: ServerOrderModel?,
    val loginWebSocketService: LoginWebSocketService,
    val scope: CoroutineScope,
    /** Offene Bestellungen dieses Tisches (leer ausserhalb des Tisch-Modus). */
    val tableOrders: List<ServerOrderModel> = emptyList(),
    /** Zwischenstand einer vorherigen Zusammenstellung. */
    val tableCarry: TablePaymentCarry? = null,
) {
    // Callbacks vom Aufrufer - veraenderbar, damit sie nach dem Anlegen des
    // Zustands gesetzt werden koennen.
    var onClose: () -> Unit = {}
    /**
     * Called with the IDs of fully paid cart lines and the order ID, which is lastOrderId when set
     * and otherwise resumeOrderId.
     */
    var onCompleted: (Set<UUID>, Int) -> Unit = { _, _ -> }

    /** Altersbestaetigung aus dem Bestellschritt (null, wenn keine noetig). */
    var ageCheck: AgeCheckConfirmation? = null

    /**
     * Table mode depends only on whether table orders were passed in, so it cannot change during
     * the life of this state.
     */
    val isTableMode: Boolean get() = tableOrders.isNotEmpty()
    val tableOrderIds: List<Int> get() = tableOrders.map { it.id }

    /** Tisch-Lock, wenn ein anderes Geraet die Tischzahlung haelt. */
    val tableLock: PaymentLockInfo?
        get() {
            // Only a table payment can be locked, and a lock held for another table is ignored.
            if (!isTableMode) return null
            val st = loginWebSocketService.tablePaymentLock ?: return null
            // Compared against TableJSON.normalizedTableNumber(tableIdentifier), not against the
            // raw identifier.
            if (st.tableNumber != TableJSON.normalizedTableNumber(tableIdentifier)) return null
            // The order ID is always 0 here because the lock belongs to the table, not to one
            // order.
            return PaymentLockInfo(0, st.claimedByName, st.claimAgeSeconds, st.message)
        }

    // Tisch-Zahlungsende: warten auf Server-Bestaetigung, edge-getriggerte Meldungen.
    val awaitingTableResultBinding: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Set by handleFinish right after the table payment is sent; while true, zahlungLaeuft reports
     * a running payment.
     */
    var awaitingTableResult by awaitingTableResultBinding
    /**
     * Set when handleFinish sends the table payment; cleared again by a table failure or a
     * reported table change.
     */
    var tableFinishSent by mutableStateOf(false)
    /**
     * Once true, meldeTischAenderung reports nothing more and handleFinish refuses to finish the
     * table payment.
     */
    var tableChangeReported by mutableStateOf(false)
    /**
     * Created by the first table-mode markAsPaidOnServer and reused afterwards, so a repeated
     * finish sends the same client reference.
     */
    var tableClientRef by mutableStateOf<String?>(null)

    /** Tischaenderung traf waehrend einer laufenden Zahlung ein - wird danach gemeldet. */
    var tableChangePending by mutableStateOf(false)

    /** Meldung zu uebernommenem Zwischenstand (Tisch-Zahlung). */
    var tableCarryMessage by mutableStateOf<String?>(null)

    /** Entfernt einen gesperrten Artikel beim Aufrufer - liefert die Anzahl
     *  entfernter Einheiten. */
    var onRemoveBlockedItem: (itemId: Int) -> Int = { 0 }

    // MARK: - Warenkorb
    var cart by mutableStateOf(cart)

    /** Der Aufrufer spiegelt seinen Warenkorb hier hinein. */
    var mirroredParentCart: List<CartLine> = cart

    // MARK: - Modus
    var mode by mutableStateOf(Mode.perItem)
    /**
     * Units chosen for the next item checkout, keyed by cart line ID; entries of 0 are ignored by
     * hasSelection and showCheckoutForSelection.
     */
    var selectedQuantities by mutableStateOf(mapOf<UUID, Int>())
    /**
     * Number of persons in a split; restored values are capped at 50, and splitShare divides by at
     * least 1.
     */
    var splitCount by mutableStateOf(2)
    var showSplitCountInput by mutableStateOf(false)
    val splitCountText: MutableState<String> = mutableStateOf("")
    /**
     * Persons who already paid their share; once it reaches splitCount, commitSplitPayment marks
     * the whole cart paid.
     */
    var splitPaidPersons by mutableStateOf(0)
    /**
     * Paid units per cart line ID, from which paidAmount, isFullyPaid, remainingPayableUnits and
     * every progress save are derived.
     */
    var paidQuantities by mutableStateOf(mapOf<UUID, Int>())

    // Auftrag
    var orderSent by mutableStateOf(false)
    /**
     * Error text shown to the user; handleFinish also sets it for an unpaid remainder or a missing
     * connection.
     */
    var orderError by mutableStateOf<String?>(null)

    /** Hinweis, wenn ein gesperrter Artikel aus dem Warenkorb entfernt wurde. */
    var itemNotAllowedMessage by mutableStateOf<String?>(null)

    /** Nach der Submit-Antwort des Servers abschliessen. */
    var finishAfterSubmit by mutableStateOf(false)
    /**
     * Server ID of the order submitted here; every check treats 0 or less as no order yet, and
     * resumed orders use resumeOrderId.
     */
    var lastOrderId by mutableStateOf(0)
    /**
     * Method sent with progress saves and the final mark-paid call; bon and wallet are never
     * carried over as money methods.
     */
    var pendingPaymentMethod by mutableStateOf<String?>(null)

    /** Zahlungsfotos, werden mit dem Abschluss übertragen. */
    var pendingPaymentPhotos by mutableStateOf(emptyList<PaymentPhotoPayload>())
    /**
     * Tip collected so far; it adds to collectedAmount but does not lower openAmount.
     */
    var accumulatedTip by mutableStateOf(0.0)

    /** Einzelne Zahlungsteile. */
    var paymentParts by mutableStateOf(emptyList<PaymentPartDraft>())

    // Bons
    var pendingBons by mutableStateOf(emptyList<BonRedemptionDraft>())
    /**
     * Server valuation of pendingBons. Its bonAmount lowers openAmount and collectedAmount, and
     * null means the bon share is unknown.
     */
    val bonQuoteBinding: MutableState<BonQuote?> = mutableStateOf(null)
    var bonQuote by bonQuoteBinding

    /** Mit Bons bezahlte Auswahl. */
    var bonCheckoutSelection by mutableStateOf(mapOf<UUID, Int>())

    /** Bereits kassierter Betrag, der nach dem Entfernen von Bons oder Wertkarte
     *  bzw. aus einem uebernommenen Zwischenstand gutgeschrieben wird. */
    var bonFallbackCredit by mutableStateOf(0.0)

    /** Zahlmethode dieser Gutschrift. */
    var bonFallbackMethod by mutableStateOf<String?>(null)
    /**
     * Set by handleFinish while the server has not yet confirmed the bons of the final payment.
     */
    val awaitingBonResultBinding: MutableState<Boolean> = mutableStateOf(false)
    var awaitingBonResult by awaitingBonResultBinding

    /** Bewertung wiederhergestellter Bons laeuft. */
    val awaitingResumeQuoteBinding: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Holds the Boolean returned by requestBonQuote when restored or carried bons are valued
     * again.
     */
    var awaitingResumeQuote by awaitingResumeQuoteBinding
    val bonFailureMessageBinding: MutableState<String?> = mutableStateOf(null)
    var bonFailureMessage by bonFailureMessageBinding

    // Wertkarte
    var pendingWallet by mutableStateOf<WalletRedemptionDraft?>(null)

    /** Mit dem Server bewerteter Betrag der Wertkarte. */
    var walletQuote by mutableStateOf<WalletQuote?>(null)
    /**
     * Set by handleFinish when a wallet is attached; while true, pendingWalletRemoveAction is
     * null.
     */
    val awaitingWalletResultBinding: MutableState<Boolean> = mutableStateOf(false)
    var awaitingWalletResult by awaitingWalletResultBinding

    /** Nachricht nach scheiternder Wertkarten-Einloesung. */
    val walletFailureMessageBinding: MutableState<String?> = mutableStateOf(null)
    var walletFailureMessage by walletFailureMessageBinding

    /** Zuletzt verwendete Geld-Zahlart (weder Bon noch Wertkarte). */
    var lastMoneyMethod by mutableStateOf<String?>(null)

    // Bezahl-Sheet
    var checkoutPayload by mutableStateOf<CheckoutPayload?>(null)

    var showPaidList by mutableStateOf(false)
    /** Server-Positions-ID je Warenkorb-Zeile. */
    var orderItemIdByLine by mutableStateOf(mapOf<UUID, Int>())
    /**
     * ID of the order restored last; restoreProgressFromResumedOrder uses it to run only once per
     * order.
     */
    var restoredOrderId by mutableStateOf(0)

    /** Submit schon ausgeloest - verhindert einen doppelten Submit. */
    var didSubmitOrder by mutableStateOf(false)
    var showStornoConfirm by mutableStateOf(false)
    var stornoError by mutableStateOf<String?>(null)
    /** Die Bestellung wurde auf einem anderen Geraet storniert. */
    var stornoedElsewhere by mutableStateOf(false)

    /** Freigabe durch den Orga. */
    val releasedByOrganizerBinding: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Set by beendeNachFreigabe or pruefeWartendeFreigabe once the organizer release may end the
     * screen.
     */
    var releasedByOrganizer by releasedByOrganizerBinding

    /** Freigabe traf ein, WAEHREND eine Zahlung lief: beenden, sobald der laufende
     *  Vorgang abgeschlossen ist (siehe beendeNachFreigabe). */
    var releaseWaitsForCheckout by mutableStateOf(false)

    val takeoverDismissedBinding: MutableState<Boolean> = mutableStateOf(false)
    var takeoverDismissed by takeoverDismissedBinding

    /** Ob der letzte Zwischenstand den Server erreicht hat. */
    var progressSaveReachedServer by mutableStateOf(true)

    /** Aktion, die ausgefuehrt wird, sobald die Bestellung besteht. */
    var afterOrderExists by mutableStateOf<(() -> Unit)?>(null)
    /**
     * Set when withExistingOrder submits a missing order. While true, further withExistingOrder
     * calls return without running their action, and zahlungLaeuft reports a payment in progress.
     */
    var waitingForOrderBeforePayment by mutableStateOf(false)

    /** Ob die Bestellung an die Stationen veroeffentlicht wurde. */
    var orderPublished by mutableStateOf(false)

    var publishedBackHint by mutableStateOf(false)

    /** Zuruecksperren, solange eine veroeffentlichte Einzelbestellung nicht ganz bezahlt ist. */
    val isBackLockedByPublish: Boolean
        get() = resumeOrderId == 0 && !isTableMode && orderSent && orderPublished && lastOrderId > 0 && !isFullyPaid

    /** Zwischenstand-Schritt, der erst nach dem automatischen Submit gespeichert wird. */
    var pendingProgressStep by mutableStateOf<String?>(null)

    /**
     * A server item ID stored on the line itself wins over the one mapped from the submit
     * response.
     */
    fun orderItemId(line: CartLine): Int? = line.orderItemId ?: orderItemIdByLine[line.id]

    /** Warnung, wenn der Zwischenstand den Server nicht erreicht hat. */
    val progressWarning: String?
        get() {
            // Table mode counts any collected money, while single mode counts only paid items, so
            // a tip alone does not trigger this warning there.
            val hasMoney = if (isTableMode) hasCollectedMoney else paidAmount > 0.001
            if (!progressSaveReachedServer && hasMoney) {
                return "Zwischenstand nicht gespeichert - bei einem Abbruch geht der kassierte Betrag verloren."
            }
            // A failed table claim is reported only when no other device holds the lock; with a
            // lock this message is skipped.
            if (isTableMode) {
                val claimState = loginWebSocketService.tableClaimState
                if (claimState is PaymentCommandState.Failed && tableLock == null) {
                    return "Tisch nicht beansprucht: ${claimState.message}"
                }
            }
            // Checked last, so an unsaved local state or a failed claim takes priority over the
            // command state.
            val commandState = loginWebSocketService.paymentCommandState
            if (commandState is PaymentCommandState.Failed) {
                return "Zwischenstand nicht gespeichert: ${commandState.message}"
            }
            return null
        }

    // MARK: - Berechnete Werte

    val isFreeOrder: Boolean
        get() = resumeOrderId == 0 && !isTableMode && cart.isNotEmpty() && totalAmount <= 0.0001

    /**
     * Full cart price from lineCharge, whereas the paid side below is computed from unitCharge
     * times units.
     */
    val totalAmount: Double get() = cart.sumOf { it.lineCharge }

    val depositTotal: Double get() = cartDepositTotal(cart)

    val depositAlreadyReturned: Double
        get() {
            // Prefers the live copy of lastOrderId in the service's order list, then the resumed
            // order, then 0.
            if (lastOrderId > 0) {
                loginWebSocketService.orders.firstOrNull { it.id == lastOrderId }?.let { return it.depositReturnedAmount }
            }
            return resumeOrder?.depositReturnedAmount ?: 0.0
        }

    val stornoDepositAmount: Double
        get() {
            // Once an order was sent, the server's deposit amount is used; otherwise the deposit
            // total computed from the cart.
            if (lastOrderId > 0) {
                loginWebSocketService.orders.firstOrNull { it.id == lastOrderId }?.let { return it.depositAmount }
            }
            return depositTotal
        }

    val stornoExtraNote: String?
        get() {
            // Same bon and wallet notes as in stornoConfirmText, joined by a space; null when
            // neither applies.
            val notes = mutableListOf<String>()
            if (pendingBons.isNotEmpty()) notes.add("Angerechnete Bons werden freigegeben und nicht gezählt.")
            if (pendingWallet != null) notes.add("Die angerechnete Wertkarte wird nicht belastet.")
            if (notes.isEmpty()) return null
            return notes.joinToString(" ")
        }

    /** Hinweis, wenn der vom Server gebuchte Betrag vom Warenkorb abweicht. */
    val serverTotalNotice: String?
        get() {
            // Shown only for the order just submitted, and only when the service reports a price
            // for that same order ID.
            if (lastOrderId <= 0) return null
            val totals = loginWebSocketService.lastSubmittedTotals ?: return null
            if (totals.orderId != lastOrderId) return null
            val price = totals.price ?: return null
            // Differences up to 0.01 are ignored. For example, a server price of 24.00 against a
            // cart of 24.005 shows nothing, while 23.50 shows the notice.
            if (abs(price - totalAmount) <= 0.01) return null
            return "Der Server hat ${fmt2(price)} CHF gebucht (davon Depot ${fmt2(totals.depositAmount)}) – " +
                "der Warenkorb zeigt ${fmt2(totalAmount)} CHF. Bitte Karte neu laden und prüfen."
        }

    /**
     * Lines charging more than 0.0001 per unit; free lines are left out of per-item counting and
     * keep their paid units when credits are rebuilt.
     */
    val payableCart: List<CartLine> get() = cart.filter { it.unitCharge > 0.0001 }

    /**
     * Per-item mode needs at least two payable units, for example one line of 2 or two lines of 1;
     * negative quantities count as 0.
     */
    val allowPerItem: Boolean get() = payableCart.sumOf { maxOf(0, it.quantity) } > 1

    /**
     * For example, a 3-unit line with 1 paid and a 2-unit line with 2 paid give 2 + 0 = 2
     * remaining.
     */
    val remainingPayableUnits: Int
        get() = payableCart.sumOf { maxOf(0, it.quantity - (paidQuantities[it.id] ?: 0)) }

    /**
     * Sums paid units times unit charge over all lines; a line absent from paidQuantities
     * contributes 0.
     */
    val paidAmount: Double get() = cart.sumOf { (paidQuantities[it.id] ?: 0) * it.unitCharge }

    /** Hat orga bereits ETWAS kassiert? (Barbetrag, Trinkgeld, Bons, Wertkarte,
     *  bezahlte Artikel) - entscheidet zwischen Stornieren und Freigeben. */
    val hasCollectedMoney: Boolean
        get() = paidAmount > 0.001 || accumulatedTip > 0.001 || splitPaidPersons > 0 ||
            bonFallbackCredit > 0.001 || pendingBons.isNotEmpty() || pendingWallet != null

    /**
     * The wallet share comes from the attached draft, not from walletQuote.
     */
    val walletCoveredAmount: Double get() = pendingWallet?.amount ?: 0.0

    /** Nur ohne angerechnete Wertkarte und wenn das Einloesen verfuegbar ist. */
    val walletCheckoutAllowed: Boolean
        get() = pendingWallet == null && loginWebSocketService.walletRedeemAvailable

    /**
     * Null while a wallet result is awaited; otherwise it removes the wallet without a reason, so
     * no failure text is set.
     */
    val pendingWalletRemoveAction: (() -> Unit)?
        get() = if (awaitingWalletResult) null else {{ removePendingWallet(null) }}

    /**
     * 0 while no quote is known, even with bons attached, so such bons do not lower openAmount.
     */
    val bonCoveredAmount: Double get() = bonQuote?.bonAmount ?: 0.0

    /** Nur im Gesamt-Modus, wenn noch kein Bon und keine Artikel-/Split-Zahlung
     *  angerechnet ist UND die Funktion am Event aktiv ist. */
    val bonCheckoutAllowed: Boolean
        get() = mode == Mode.total
            && pendingBons.isEmpty()
            && paidAmount <= 0.001
            && splitPaidPersons == 0
            && loginWebSocketService.eventSettings?.offersBons == true

    /**
     * Null while the bon result is awaited; the action discards the credit that removePendingBons
     * returns.
     */
    val pendingBonsRemoveAction: (() -> Unit)?
        get() = if (awaitingBonResult) null else {{ removePendingBons() }}

    val stornoConfirmText: String
        get() {
            // The cash-return wording is used only when more than 0.001 was collected; bon and
            // wallet notes are appended after it.
            var text = if (collectedAmount > 0.001) {
                "Bereits kassiert: ${fmt2(collectedAmount)} CHF.\n" +
                    "Dieser Betrag muss BAR zurückgegeben werden – es wird nichts zurücküberwiesen.\n\n" +
                    "Die Bestellung wird storniert, der Bestand zurückgebucht. Ein Nachweis bleibt erhalten."
            } else {
                "Die Bestellung wird storniert, der Bestand zurückgebucht. Ein Nachweis bleibt erhalten."
            }
            if (pendingBons.isNotEmpty()) {
                text += "\n\nAngerechnete Bons werden freigegeben und nicht gezählt."
            }
            if (pendingWallet != null) {
                text += "\n\nDie angerechnete Wertkarte wird nicht belastet."
            }
            // For example, 30 collected with 5 deposit already returned leaves 25 to hand back in
            // cash, and the figure never drops below 0.
            if (depositAlreadyReturned > 0.001) {
                return text + "\n\nDavon Depot bereits zurückgegeben: ${fmt2(depositAlreadyReturned)} CHF – " +
                    "nur noch ${fmt2(maxOf(0.0, collectedAmount - depositAlreadyReturned))} CHF bar zurückgeben."
            }
            return text
        }

    /**
     * Split shares are based on what item payments left open; bon cover and credits are not
     * subtracted.
     */
    val splitBaseAmount: Double get() = maxOf(0.0, totalAmount - paidAmount)

    val splitShare: Double
        get() {
            // Rounded to cents. For example, 100 over 3 persons gives 3333.33, rounded to 3333,
            // which is 33.33. The maxOf guards a split count of 0.
            val rounded = (splitBaseAmount / maxOf(1, splitCount) * 100.0).roundToLong() / 100.0
            return rounded
        }

    /**
     * Capped at splitBaseAmount so rounded shares cannot exceed the base; with 100 over 3 persons,
     * 2 paid persons count as 66.66.
     */
    val splitPaidAmount: Double
        get() = if (splitPaidPersons <= 0) 0.0
            else min(splitBaseAmount, splitShare * splitPaidPersons)

    /**
     * Everything paid or credited is subtracted and the result is clamped at 0. For example, total
     * 50 with 20 in items and 10 in bon cover leaves 20 open. A wallet does not lower this amount.
     */
    val openAmount: Double
        get() = maxOf(0.0, totalAmount - paidAmount - splitPaidAmount - bonCoveredAmount - bonFallbackCredit)

    /** Was orga tatsaechlich in der Kasse hat (Bon-Deckung ist verbucht, nicht kassiert). */
    val collectedAmount: Double
        get() = maxOf(
            0.0,
            minOf(totalAmount, paidAmount + splitPaidAmount + bonFallbackCredit) -
                bonCoveredAmount - walletCoveredAmount,
        ) + maxOf(0.0, accumulatedTip)

    /**
     * Every cart line, including free ones outside payableCart, must have its full quantity paid;
     * an empty cart never counts as fully paid.
     */
    val isFullyPaid: Boolean get() = if (cart.isNotEmpty()) cart.all { (paidQuantities[it.id] ?: 0) >= it.quantity } else false

    val selectedAmount: Double get() = cart.sumOf { (selectedQuantities[it.id] ?: 0) * it.unitCharge }

    val hasSelection: Boolean get() = selectedQuantities.values.any { it > 0 }

    /**
     * Also includes lines whose quantity is 0 or less, since 0 paid already meets them.
     */
    val fullyPaidLineIds: Set<UUID>
        get() = cart.filter { (paidQuantities[it.id] ?: 0) >= it.quantity }.map { it.id }.toSet()

    // MARK: - Zahlungs-Gueltigkeit

    val isOrderInFlight: Boolean
        get() = loginWebSocketService.orderSubmitState is OrderSubmitState.Submitting

    // MARK: - Freigabe-Zeitaufloesung

    val zahlungLaeuft: Boolean
        get() {
            // Any one of these conditions counts as a payment in progress; release and
            // table-change handling defer while this is true.
            if (checkoutPayload != null) return true
            if (awaitingBonResult || awaitingResumeQuote || awaitingWalletResult || awaitingTableResult) return true
            if (waitingForOrderBeforePayment) return true
            if (loginWebSocketService.markPaidState is MarkPaidState.Pending) return true
            if (isOrderInFlight) return true
            return false
        }

    /** Laeuft gerade eine Zahlung, NICHT sofort beenden - erst nach deren
     *  Abschluss (siehe pruefeWartendeFreigabe). */
    fun beendeNachFreigabe() {
        // Either ends the screen at once or only sets a flag, which pruefeWartendeFreigabe later
        // turns into releasedByOrganizer.
        if (zahlungLaeuft) releaseWaitsForCheckout = true else releasedByOrganizer = true
    }

    /**
     * Must be called again after a payment step ends; it does nothing while zahlungLaeuft stays
     * true.
     */
    fun pruefeWartendeFreigabe() {
        if (releaseWaitsForCheckout && !zahlungLaeuft) {
            releaseWaitsForCheckout = false
            releasedByOrganizer = true
        }
    }

    /**
     * Zahlungsansicht schliessen. Teilbezahlt bleibt bestehen. Ohne einen
     * einzigen kassierten Betrag wird die frische Bestellung storniert statt
     * freigegeben.
     */
    fun closePayment() {
        // In table mode the table payment is always released, whatever was paid.
        if (isTableMode) {
            loginWebSocketService.releaseTablePayment(tableIdentifier)
            onClose()
            return
        }
        // Fully paid orders, and screens without an order of their own, close without a server
        // call.
        if (lastOrderId > 0 && !isFullyPaid) {
            // Only an order created here with nothing collected is cancelled; a resumed order, or
            // any collected money, leads to a release instead.
            if (resumeOrderId == 0 && !hasCollectedMoney) {
                loginWebSocketService.cancelOrder(lastOrderId)
            } else {
                loginWebSocketService.releasePayment(lastOrderId)
            }
        }
        onClose()
    }

    // MARK: - Einkassieren-Handler

    /** Die Server-Positions-IDs aus der Submit-Antwort (nach Zeilen-Index) auf
     *  die Warenkorb-Zeilen uebernehmen. */
    fun applySubmittedItemIds() {
        // IDs from the last submit response are applied by cart position, so they must line up
        // with the cart as submitted. Positions without an ID are skipped, and other mappings are
        // kept.
        val ids = loginWebSocketService.lastSubmittedItemIds
        if (ids.isEmpty()) return
        orderItemIdByLine = orderItemIdByLine.toMutableMap().also { map ->
            cart.forEachIndexed { i, line -> ids[i]?.let { map[line.id] = it } }
        }
    }

    /**
     * Uebernimmt kassierte Mengen aus einer Bestellung in den Warenkorb.
     * Zuordnung zuerst ueber die Server-Positions-ID, sonst ueber Artikel und
     * Menge - jede Server-Position wird hoechstens einmal verwendet.
     */
    fun adoptPaidQuantities(from: ServerOrderModel) {
        // Server items already matched in this call, so two cart lines never take the same
        // position.
        val usedIds = mutableSetOf<Int>()
        var updated = paidQuantities.toMutableMap()
        for (line in cart) {
            // Lines bound to another order are skipped, while lines without an order ID are tried
            // against this order.
            if (line.orderId != null && line.orderId != from.id) continue
            val target =
                orderItemId(line)?.let { orderItemId ->
                    from.items.firstOrNull { it.id == orderItemId && it.id !in usedIds }
                }
                    ?: from.items.firstOrNull {
                        it.itemId == line.item.itemId &&
                            it.quantity == line.quantity &&
                            it.id !in usedIds
                    }
                    ?: continue
            // Marked as used even when nothing on it is paid, so no later line can match it.
            usedIds += target.id
            if (target.paidQuantity <= 0) continue
            // NUR hochsetzen, nie senken.
            val target2 = minOf(target.paidQuantity, line.quantity)
            if (target2 > (updated[line.id] ?: 0)) {
                updated[line.id] = target2
            }
        }
        paidQuantities = updated
    }

    /** Uebernimmt den Einkassier-Fortschritt einer fortgesetzten Bestellung. */
    fun restoreProgressFromResumedOrder() {
        // Without a resumed order nothing is restored.
        val from = resumeOrder ?: return
        if (restoredOrderId == from.id) return // einmal pro Bestellung
        restoredOrderId = from.id
        // Adopted from the passed snapshot and again from the service's live copy; since values
        // only rise, the higher paid count wins.
        adoptPaidQuantities(from)
        loginWebSocketService.orders.firstOrNull { it.id == resumeOrderId }?.let { adoptPaidQuantities(it) }
        val entry = from.payment
        val carry = TablePaymentViewSupport.carryFromSession(entry)
        // A session carrying table money belongs to the table, so only tableCarryMessage is set.
        // The method returns before tip, split, method, credit, bons and wallet are restored.
        if (carry?.hasMoney == true) {
            // Gehoert zum GANZEN Tisch, nicht zu dieser Bestellung.
            tableCarryMessage =
                "Diese Bestellung trägt den Zwischenstand der Sammelzahlung von Tisch " +
                "${TableJSON.normalizedTableNumber(tableIdentifier)}: ${carry.summary()}. " +
                "Dieser Betrag gehört zum ganzen Tisch und wird hier NICHT angerechnet.\n\n" +
                "Bitte «Zurück» und über «Tische» › «Alles bezahlen» fortsetzen – " +
                "wird diese Bestellung trotzdem einzeln kassiert, geht der Zwischenstand des Tisches verloren."
            return
        }
        accumulatedTip = entry.accumulatedTip
        // Payment parts from the live order win when non-empty; otherwise those from the resumed
        // snapshot are used.
        paymentParts = loginWebSocketService.orders.firstOrNull { it.id == resumeOrderId }
            ?.payment?.paymentParts?.takeIf { it.isNotEmpty() } ?: entry.paymentParts
        splitPaidPersons = entry.splitPaidPersons
        // A stored split of fewer than 2 persons keeps the current count, and larger ones are
        // capped at 50.
        if (entry.splitTotalPersons >= 2) splitCount = min(50, entry.splitTotalPersons)
        // Unknown mode values are ignored, and per-item mode becomes total when allowPerItem is
        // false.
        entry.splitMode?.let { raw ->
            Mode.fromServerValue(raw)?.let { mode = if (it == Mode.perItem && !allowPerItem) Mode.total else it }
        }
        pendingPaymentMethod = entry.pendingMethod
        // Gutschrift nach entfernter Wertkarte bzw. entfernten Bons wiederherstellen.
        val prefix = if ((entry.step ?: "").startsWith("wallet_removed:")) "wallet_removed:" else "bons_removed:"
        val step = entry.step
        if (step != null && step.startsWith(prefix)) {
            val amount = step.removePrefix(prefix).toDoubleOrNull()
            // The credit is clipped to what paid items leave open; for example, 30 stored with
            // total 40 and 20 paid gives 20. Its method is the pending one unless that is bon, and
            // the mode switches to total.
            if (amount != null && amount > 0.001) {
                bonFallbackCredit =
                    minOf(amount, maxOf(0.0, totalAmount - paidAmount))
                bonFallbackMethod =
                    entry.pendingMethod?.takeIf { it != "bon" }
                mode = Mode.total
            }
        }
        // Gebuchte Bons wiederherstellen, dann neu bewerten.
        pendingBons = entry.bonRedemptions
        // The old quote is dropped and the bons are valued again; awaitingResumeQuote takes
        // whatever requestBonQuote returns.
        bonQuote = null
        if (pendingBons.isNotEmpty()) {
            awaitingResumeQuote = loginWebSocketService.requestBonQuote(
                emptyList(), resumeOrderId, pendingBons,
            )
        }
        // Gebuchte Wertkarte wieder anhaengen; die Bewertung wird neu geholt.
        pendingWallet = entry.walletRedemptions.firstOrNull()
        walletQuote = null
        // A method is remembered as a money method only when it is neither bon nor wallet.
        entry.pendingMethod?.takeIf { it != "bon" && it != "wallet" }?.let { lastMoneyMethod = it }
    }

    /**
     * Fuehrt [action] erst aus, sobald die Bestellung besteht; fehlt sie noch,
     * wird sie zuerst (ohne Veroeffentlichung) abgeschickt.
     */
    fun withExistingOrder(action: () -> Unit) {
        // With an existing order, created here or resumed, the action runs at once.
        if (lastOrderId > 0 || resumeOrderId > 0) { action(); return }
        // Offline, the action also runs directly, without an order on the server.
        if (loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected) {
            action(); return // Offline: direkt ausfuehren
        }
        // While a submit for an earlier action is pending, this action is dropped, not queued.
        if (waitingForOrderBeforePayment) return // Submit laeuft bereits
        // Only a first submit from this screen parks the action in afterOrderExists, which this
        // class does not run itself. If a submit was already sent or is in flight, the action runs
        // immediately.
        if (cart.isNotEmpty() && !orderSent && !didSubmitOrder && !isOrderInFlight) {
            afterOrderExists = action
            waitingForOrderBeforePayment = true
            // Submitted without notifying the stations, so orderPublished stays false and
            // handleFinish publishes before finishing.
            submitOrder(notifyStations = false)
            return
        }
        action()
    }

    /**
     * Speichert den Zwischenstand auf dem Server. Besteht noch keine
     * Bestellung, wird sie zuerst abgeschickt und der Schritt vorgemerkt.
     */
    fun savePaymentProgressToServer(step: String? = null) {
        // Table progress is saved per table order. The primary order, the first in tableOrders,
        // carries the money state.
        if (isTableMode) {
            // Der Geldstand wird bei der ersten Bestellung des Tisches gespeichert,
            // bei den uebrigen nur die bezahlten Mengen.
            val primary = tableOrders.firstOrNull()
            var allSaved = true
            val primaryId = primary?.id ?: 0
            for (entry in tableOrders) {
                // Only lines of this order that have a server item ID are sent, each with its paid
                // units, or 0 if none.
                val items = cart
                    .filter { it.orderId == entry.id }
                    .mapNotNull { line -> orderItemId(line)?.let { PaidItemEntry(it, paidQuantities[line.id] ?: 0) } }
                val isPrimary = entry.id == primaryId
                val carry = tableCarrySnapshot()
                // The primary save sends tip, credit step, method, bons, wallet and parts from a
                // fresh table snapshot; the others send paid items only.
                val ok = if (isPrimary) loginWebSocketService.savePaymentProgress(
                    orderId = entry.id,
                    paidItems = items,
                    accumulatedTip = carry.tip,
                    step = optionalOf(TablePaymentViewSupport.tableProgressStep(carry.credit)),
                    pendingMethod = optionalOf(pendingPaymentMethod),
                    walletRedemptions = if (loginWebSocketService.walletRedeemAvailable || pendingWallet != null) {
                        // Null is sent instead of a list when redemption is unavailable and no
                        // wallet is attached.
                        pendingWallet?.let { listOf(it) } ?: emptyList()
                    } else null,
                    bonRedemptions = pendingBons,
                    paymentParts = paymentParts,
                ) else {
                    // A secondary order without mapped lines is not saved at all and does not
                    // affect allSaved.
                    if (items.isEmpty()) {
                        continue
                    }
                    loginWebSocketService.savePaymentProgress(
                        orderId = entry.id,
                        paidItems = items,
                    )
                }
                if (!ok) allSaved = false
            }
            // True only if every attempted save returned true.
            progressSaveReachedServer = allSaved
            return
        }
        // Without any order, the save fails outright when offline; online, the step is parked in
        // pendingProgressStep and the order is submitted unpublished.
        if (lastOrderId == 0 && resumeOrderId == 0 && !didSubmitOrder) {
            if (loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected) {
                progressSaveReachedServer = false
                return
            }
            // Schritt vormerken; gespeichert wird, sobald die Bestellung besteht.
            pendingProgressStep = step
            submitOrder(notifyStations = false)
            return
        }
        // A submit was sent but its order ID is not known yet, so nothing can be saved.
        if (lastOrderId <= 0) {
            // Ohne bestaetigte Bestellung NICHT als gespeichert melden.
            progressSaveReachedServer = false
            return
        }
        val items = cart.mapNotNull { line -> orderItemId(line)?.let { PaidItemEntry(it, paidQuantities[line.id] ?: 0) } }
        // The split total is sent only in percent mode, otherwise 0; the call's result sets
        // progressSaveReachedServer.
        progressSaveReachedServer = loginWebSocketService.savePaymentProgress(
            orderId = lastOrderId,
            paidItems = items,
            accumulatedTip = accumulatedTip,
            splitMode = mode.serverValue,
            splitPaidPersons = splitPaidPersons,
            splitTotalPersons = if (mode == Mode.percent) splitCount else 0,
            step = optionalOf(step),
            pendingMethod = optionalOf(pendingPaymentMethod),
            bonRedemptions = pendingBons,
            walletRedemptions = if (loginWebSocketService.walletRedeemAvailable || pendingWallet != null) {
                pendingWallet?.let { listOf(it) } ?: emptyList()
            } else null,
            paymentParts = paymentParts,
        )
    }

    /**
     * Nothing is sent unless every cart line is paid.
     */
    fun markAsPaidOnServer() {
        if (!isFullyPaid) return
        // The previous mark-paid state is reset before every attempt.
        loginWebSocketService.resetMarkPaidState()
        if (isTableMode) {
            // A client reference from an earlier attempt is reused, so retries carry the same
            // value.
            val clientRef = tableClientRef ?: UUID.randomUUID().toString()
            tableClientRef = clientRef
            loginWebSocketService.resetTablePaymentState()
            loginWebSocketService.markTablePaid(
                tableNumber = tableIdentifier,
                orderIds = tableOrderIds,
                paymentMethod = pendingPaymentMethod,
                tip = accumulatedTip,
                bonRedemptions = pendingBons,
                walletRedemptions = pendingWallet?.let { listOf(it) } ?: emptyList(),
                photos = pendingPaymentPhotos,
                clientRef = clientRef,
                paymentParts = paymentParts,
            )
            // Photos are cleared after being handed over, so a repeated call does not send them
            // again.
            pendingPaymentPhotos = emptyList()
            // Tap-to-Pay: die Kartenzahlung der ersten Bestellung zuordnen.
            val tableCardId = tableOrderIds.firstOrNull()
            if (pendingPaymentMethod == "card" && tableCardId != null) {
                StripeTapToPayService.shared.reportCardReference(tableCardId)
            }
            return
        }
        loginWebSocketService.markOrderPaid(
            orderId = lastOrderId,
            eventId = eventId,
            tableId = tableIdentifier,
            paymentMethod = pendingPaymentMethod,
            tip = accumulatedTip,
            paymentPhotos = pendingPaymentPhotos,
            bonRedemptions = pendingBons,
            walletRedemptions = pendingWallet?.let { listOf(it) } ?: emptyList(),
            paymentParts = paymentParts,
        )
        pendingPaymentPhotos = emptyList()
        // Tap-to-Pay - siehe Tisch-Zweig oben.
        if (pendingPaymentMethod == "card" && lastOrderId > 0) {
            StripeTapToPayService.shared.reportCardReference(lastOrderId)
        }
    }

    /** Bezahl-Sheet abgeschlossen - Bons gelten als angerechnet. */
    fun commitBonCheckout(selection: Map<UUID, Int>, bons: List<BonRedemptionDraft>, quote: BonQuote?) {
        // Bons and quote are stored before commitCheckout, so the progress save it triggers
        // already carries the bons.
        pendingBons = bons
        bonQuote = quote
        bonCheckoutSelection = selection
        commitCheckout(selection)
    }

    /** Zahlung an den Aufrufer als abgeschlossen melden. */
    fun finishAfterBonResult() {
        // Uses the same order ID choice as handleFinish: lastOrderId if set, otherwise
        // resumeOrderId.
        onCompleted(fullyPaidLineIds, if (lastOrderId > 0) lastOrderId else resumeOrderId)
    }

    fun handleBonFailure(message: String, code: String?) {
        // Without an explicit code, the service's mark-paid failure code is read before the reset
        // below.
        val serverCode = code ?: (loginWebSocketService.markPaidFailureCode ?: "")
        loginWebSocketService.resetMarkPaidState()
        // ALREADY_PAID counts as success and ends the payment.
        if (serverCode == "ALREADY_PAID") {
            // Der Server hat die Zahlung bereits verbucht.
            finishAfterBonResult()
            return
        }
        // Bons NICHT verwerfen: die Zahlung bleibt offen, die Bons bleiben angerechnet.
        Haptics.warning()
        bonFailureMessage = message +
            "\n\nDie Zahlung bleibt offen, die Bons bleiben angerechnet: entweder " +
            "«Bezahlung abschliessen» erneut antippen oder die Bons unter " +
            "«Bons» entfernen und den Bon-Anteil anders kassieren (auch ein " +
            "anderer Bon ist möglich)."
    }

    /** Keine Antwort auf die Bon-Einloesung: Meldung anzeigen. */
    fun handleBonNoReply(message: String) {
        // Only shows the message, leaving bons, quote and paid state unchanged.
        Haptics.warning()
        bonFailureMessage = message
    }

    /** Aktueller Zwischenstand fuer die Tischzahlung. */
    fun tableCarrySnapshot(): TablePaymentCarry {
        // Kassierter Betrag je Server-Bestellung.
        val credits = HashMap<Int, Double>()
        // For example, a line of order 7 with 2 paid units at 4.50 adds 9.00 to credits[7]; lines
        // without an order ID are skipped.
        cart.forEach { line ->
            val oid = line.orderId ?: return@forEach
            val units = paidQuantities[line.id] ?: 0
            if (units > 0) credits[oid] = (credits[oid] ?: 0.0) + units * line.unitCharge
        }
        // The first non-null of fallback method, last money method and pending method; if that one
        // is bon or wallet, the carry has no method.
        val carryMethod = (bonFallbackMethod ?: lastMoneyMethod ?: pendingPaymentMethod)
            ?.takeIf { it != "bon" && it != "wallet" }
        // The credit combines split payments and fallback credit, while item payments travel per
        // order in paidByOrder.
        return TablePaymentCarry(
            tip = maxOf(0.0, accumulatedTip),
            credit = maxOf(0.0, splitPaidAmount + bonFallbackCredit),
            method = carryMethod,
            bons = pendingBons,
            wallet = pendingWallet,
            paidByOrder = credits,
            collected = hasCollectedMoney,
            parts = paymentParts,
        )
    }

    /** Uebernimmt einen Tisch-Zwischenstand; [quelle] leitet die Meldung ein. */
    fun applyTableCarry(carry: TablePaymentCarry, quelle: String) {
        // The higher tip wins, so applying the same carry twice does not add it up.
        accumulatedTip = maxOf(accumulatedTip, carry.tip)
        // Carried payment parts are used only when none are set yet.
        if (paymentParts.isEmpty() && carry.parts.isNotEmpty()) {
            paymentParts = carry.parts
        }
        var excess = 0.0
        if (carry.credit > 0.001) {
            // Credit beyond the open amount is not kept. For example, credit 30 with total 40 and
            // 20 paid gives 20 applied and 10 excess to return in cash.
            val applied = minOf(carry.credit, maxOf(0.0, totalAmount - paidAmount))
            excess = carry.credit - applied
            bonFallbackCredit = applied
            bonFallbackMethod = carry.method
            mode = Mode.total
        }
        carry.method?.let { method ->
            lastMoneyMethod = method
            val pending = pendingPaymentMethod
            // The carried method replaces the pending one only when none is set or it is bon or
            // wallet.
            if (pending == null || pending == "bon" || pending == "wallet") {
                pendingPaymentMethod = method
            }
        }
        // Carried bons replace the current ones. The old quote and bon selection are dropped, and
        // a new quote is requested for every cart line by index.
        pendingBons = carry.bons
        bonQuote = null
        bonCheckoutSelection = emptyMap()
        if (pendingBons.isNotEmpty()) {
            val lines = cart.mapIndexed { i, line ->
                BonQuoteLine(i, line.item.itemId, line.quantity, line.item.price)
            }
            awaitingResumeQuote = loginWebSocketService.requestBonQuote(lines, 0, pendingBons)
        }
        pendingWallet = carry.wallet
        walletQuote = null
        // A message is set only when the carry holds money.
        if (carry.hasMoney) {
            val text = "$quelle: ${carry.summary()}."
            tableCarryMessage = if (excess > 0.001) {
                text + "\n\nDavon übersteigen CHF ${fmt2(excess)} den jetzt offenen Betrag – " +
                    "bitte dem Gast bar zurückgeben."
            } else text
        }
    }

    /** Uebernimmt den Fortschritt aus den Bestellungen des Tisches. */
    fun restoreProgressFromTableOrders(initialMode: Mode?) {
        // Paid units are taken from each order's snapshot and from its live copy; values only
        // rise, so the higher wins.
        for (entry in tableOrders) {
            adoptPaidQuantities(entry)
            // Aktueller Stand der Bestellung aus dem Dienst.
            loginWebSocketService.orders.firstOrNull { it.id == entry.id }?.let { adoptPaidQuantities(it) }
        }
        // Without a requested mode, the table payment starts in total mode.
        if (initialMode == null) mode = Mode.total
        // Parts come from the first table order whose payment is table progress with parts,
        // preferring live copies of the orders.
        if (paymentParts.isEmpty()) {
            tableOrders.asSequence()
                .map { order -> (loginWebSocketService.orders.firstOrNull { it.id == order.id } ?: order).payment }
                .firstOrNull { p ->
                    TablePaymentViewSupport.isTableProgress(p) && p.paymentParts.isNotEmpty()
                }?.let { paymentParts = it.paymentParts }
        }
        // Zwischenstand einer vorherigen Zusammenstellung hat Vorrang.
        tableCarry?.takeIf { it.hasMoney }?.let { carry ->
            applyTableCarry(carry, "Aus der vorherigen Zusammenstellung übernommen")
            // The taken-over carry is saved right away, which writes its money state to the
            // primary order.
            savePaymentProgressToServer()
            return
        }

        // Sonst den auf dem Server gespeicherten Zwischenstand des Tisches suchen.
        val synthCarry = tableOrders.firstNotNullOfOrNull { entry ->
            val full = loginWebSocketService.orders.firstOrNull { it.id == entry.id } ?: entry
            // The first order whose session yields a carry with money is used; without one, the
            // method ends here.
            val c = TablePaymentViewSupport.carryFromSession(full.payment)
            if (c != null && c.hasMoney) Pair(entry.id, c) else null
        } ?: return

        applyTableCarry(synthCarry.second, "Gespeicherter Zwischenstand dieses Tisches übernommen")
        // Lag der Zwischenstand nicht bei der ersten Bestellung, dort neu speichern.
        val primaryId = tableOrders.firstOrNull()?.id ?: 0
        // Saving again moves the money state onto the first order, where table saves put it.
        if (synthCarry.first != primaryId) savePaymentProgressToServer()
    }

    /** Meldet eine Aenderung des Tisches einmalig an den Aufrufer; laeuft gerade
     *  eine Zahlung, wird die Meldung bis zu deren Ende zurueckgehalten. */
    fun meldeTischAenderung() {
        // Reported once per state, so later calls do nothing.
        if (!isTableMode || tableChangeReported) return
        // During a payment only tableChangePending is set, and pruefeWartendeTischAenderung must
        // be called once the payment ends.
        if (zahlungLaeuft) {
            tableChangePending = true
            return
        }
        tableChangePending = false
        tableChangeReported = true
        // The finish flag is cleared, and tableChangeReported now blocks handleFinish in table
        // mode.
        tableFinishSent = false
        Haptics.warning()
        // The callback receives the paid state as it stands at the moment of the change.
        onTableChanged?.invoke(tableCarrySnapshot())
    }

    fun pruefeWartendeTischAenderung() {
        if (tableChangePending && !zahlungLaeuft) meldeTischAenderung()
    }

    /** Wird bei einer Tischaenderung mit dem aktuellen Zwischenstand aufgerufen. */
    var onTableChanged: ((TablePaymentCarry) -> Unit)? = null

    /** Tischzahlung gescheitert: je nach Fehlercode reagieren. */
    fun handleTableFailure(message: String, code: String?) {
        // A missing code becomes an empty string, which reaches the generic error branch unless a
        // wallet failure was reported.
        val serverCode = code ?: ""
        tableFinishSent = false
        // The wallet failure is read before the table payment state is reset.
        val tableWallet = loginWebSocketService.markPaidWalletFailure
        loginWebSocketService.resetTablePaymentState()
        if (serverCode == "ALREADY_PAID") {
            finishAfterBonResult()
            return
        }
        if (serverCode == "TABLE_CHANGED") {
            meldeTischAenderung()
            return
        }
        // A claim by another device gives only haptic feedback, and no message is set here.
        if (serverCode == "TABLE_CLAIMED" || serverCode == "PAYMENT_CLAIMED") {
            Haptics.warning()
        } else if (serverCode.startsWith("WALLET_") || tableWallet != null) {
            // Passed along with the captured wallet info, so handleWalletFailure removes the
            // wallet.
            handleWalletFailure(message, serverCode, tableWallet)
        } else if (serverCode.startsWith("BON_") || serverCode == "PAYMENT_METHOD_REQUIRED") {
            handleBonFailure(message, serverCode)
        } else {
            Haptics.error()
            orderError = "$message – Die Bestellungen bleiben offen; «Bezahlung abschliessen» erneut antippen."
        }
    }

    // Wertkarte an der Zahlart-Auswahl angerechnet.
    fun commitWalletCheckout(draft: WalletRedemptionDraft, quote: WalletQuote?) {
        // Only stores draft and quote; unlike commitBonCheckout, no items are marked paid and
        // nothing is saved here.
        pendingWallet = draft
        walletQuote = quote
    }

    // Einloesung beim Abschluss gescheitert: bei Wertkarten-Fehlern wird die Wertkarte
    // entfernt, sonst bleibt sie angerechnet und der Abschluss kann wiederholt werden.
    fun handleWalletFailure(message: String, code: String?, info: WalletFailureInfo?) {
        // Same code fallback as in handleBonFailure, read before the reset.
        val serverCode = code ?: (loginWebSocketService.markPaidFailureCode ?: "")
        loginWebSocketService.resetMarkPaidState()
        if (serverCode == "ALREADY_PAID") {
            finishAfterBonResult()
            return
        }
        // Bon codes go to the bon handler, where the bons stay attached.
        if (serverCode.startsWith("BON_")) {
            handleBonFailure(message, serverCode)
            return
        }
        Haptics.warning()
        // Wallet codes or failure info remove the wallet with an explanation; any other failure
        // keeps it attached for a retry.
        if (serverCode.startsWith("WALLET_") || info != null) {
            removePendingWallet(walletFailureText(message, info))
        } else {
            // Andere Fehlerklasse: Wertkarte bleibt angerechnet.
            walletFailureMessage = "$message\n\nDie Zahlung bleibt offen, die Wertkarte bleibt angerechnet: " +
                "«Bezahlung abschliessen» erneut antippen oder die Wertkarte entfernen."
        }
    }

    fun removePendingWallet(reason: String?) {
        // Does nothing without an attached wallet.
        val wallet = pendingWallet ?: return
        // Bereits kassierter Betrag ohne den Wertkarten-Anteil wird gutgeschrieben.
        val bonCredit = maxOf(
            0.0,
            minOf(totalAmount, paidAmount + splitPaidAmount + bonFallbackCredit) - bonCoveredAmount - wallet.amount,
        )
        // Money collected apart from the wallet becomes credit, and paid units of payable lines
        // reset to 0. For example, total 50 fully paid with a 20 wallet gives credit 30, so 20
        // stays open.
        val updated = paidQuantities.toMutableMap()
        payableCart.forEach { updated[it.id] = 0 }
        paidQuantities = updated
        // Split progress and selections are dropped too, while free lines keep their paid units.
        splitPaidPersons = 0
        selectedQuantities = emptyMap()
        bonFallbackCredit = bonCredit
        // The credit is attributed to the last money method when one is known.
        if (bonCredit > 0.001) bonFallbackMethod = lastMoneyMethod ?: bonFallbackMethod
        bonCheckoutSelection = emptyMap()
        pendingWallet = null
        walletQuote = null
        // A pending wallet method falls back to the last money method, which may be null.
        if (pendingPaymentMethod == "wallet") pendingPaymentMethod = lastMoneyMethod
        mode = Mode.total
        // The step carries the credit so restoreProgressFromResumedOrder can rebuild it from the
        // server.
        savePaymentProgressToServer(
            if (bonCredit > 0.001) "wallet_removed:${fmt2(bonCredit)}" else "wallet_removed",
        )
        // Only removals with a reason show a message, which names the wallet amount as still open.
        reason?.let {
            walletFailureMessage =
                it + "\n\nDie Wertkarte wurde entfernt und nicht belastet. Offen: ${fmt2(wallet.amount)} CHF " +
                "– bitte mit einer anderen Zahlart (oder einer anderen Wertkarte) kassieren."
        }
    }

    /** Entfernt die angerechneten Bons; liefert den zusaetzlich gutgeschriebenen Betrag. */
    fun removePendingBons(): Double {
        // Whether the bon share is known decides below between crediting and only warning.
        val bonOnlyKnown = bonQuote != null
        // Credit is what was paid or split beyond the bon amount and the existing fallback credit.
        // For example, 40 paid, bons 15 and no credit give 25; an unknown quote gives 0.
        val bonCreditResult = bonQuote?.let { quote ->
            maxOf(0.0, minOf(totalAmount, paidAmount + splitPaidAmount) - quote.bonAmount - bonFallbackCredit)
        } ?: 0.0
        val updated = paidQuantities.toMutableMap()
        // Nur die mit den Bons bezahlte Auswahl abziehen; ohne bekannte Auswahl
        // alle bezahlbaren Zeilen zuruecksetzen.
        if (bonCheckoutSelection.isEmpty()) {
            payableCart.forEach { updated[it.id] = 0 }
        } else {
            // For example, a selection of 2 units on a line with 3 paid leaves 1; results never go
            // below 0.
            for ((lid, paid) in bonCheckoutSelection) {
                updated[lid] = maxOf(0, (updated[lid] ?: 0) - paid)
            }
        }
        paidQuantities = updated
        if (bonCreditResult > 0.001) {
            // Added to any existing credit; the method is taken from the pending one unless that
            // is bon.
            bonFallbackCredit += bonCreditResult
            pendingPaymentMethod?.takeIf { it != "bon" }?.let { bonFallbackMethod = it }
        }
        pendingBons = emptyList()
        bonQuote = null
        bonCheckoutSelection = emptyMap()
        selectedQuantities = emptyMap()
        // Any remaining credit switches the mode to total.
        if (bonFallbackCredit > 0.001) mode = Mode.total
        if (pendingPaymentMethod == "bon") pendingPaymentMethod = null
        // Entfernen der Bons samt Gutschrift am Server merken.
        savePaymentProgressToServer(
            if (bonFallbackCredit > 0.001) "bons_removed:${fmt2(bonFallbackCredit)}" else "bons_removed",
        )
        // With an unknown bon share nothing was credited, so the user is asked to check what was
        // already collected.
        if (!bonOnlyKnown) {
            // Bon-Anteil unbekannt: nichts gutschreiben, nur Hinweis anzeigen.
            bonFailureMessage = "Die Bons wurden entfernt. Der Bon-Anteil war nicht bekannt – bitte prüfen, was " +
                "bereits kassiert wurde. Offen laut App: ${fmt2(openAmount)} CHF."
        }
        // Returns only the credit added by this call, not the whole fallback credit.
        return bonCreditResult
    }

    // MARK: - Checkout-Aktionen

    fun openSelectionSnapshot(): Map<UUID, Int> {
        // For example, a line of 3 units with 1 paid yields 2; fully paid lines are omitted.
        val result = mutableMapOf<UUID, Int>()
        for (line in cart) {
            val rem = maxOf(0, line.quantity - (paidQuantities[line.id] ?: 0))
            if (rem > 0) result[line.id] = rem
        }
        return result
    }

    fun startSplitPayment() {
        // Ignored once everything is paid.
        if (!isFullyPaid) {
            // The last person pays openAmount instead of the rounded share; for example, 100 over
            // 3 gives 33.33, 33.33 and then 33.34.
            val amount = if (splitPaidPersons >= splitCount - 1) openAmount else splitShare
            val person = min(splitPaidPersons + 1, splitCount)
            withExistingOrder {
                checkoutPayload = CheckoutPayload(
                    emptyMap(), amount, true, "Zahlung $person von $splitCount", "$person/$splitCount",
                )
            }
        }
    }

    fun commitSplitPayment() {
        // Counted before the check, so the last person's commit marks every line paid.
        splitPaidPersons += 1
        if (splitPaidPersons >= splitCount) {
            val updated = paidQuantities.toMutableMap()
            for (line in cart) updated[line.id] = line.quantity
            paidQuantities = updated
            savePaymentProgressToServer("split_complete")
            checkoutPayload = null
            // The finish runs 350 ms later in scope, after the payload was cleared.
            scope.launch { delay(350); handleFinish() }
        } else {
            savePaymentProgressToServer("split_person_paid")
            // The next share and person number are computed after the increment, using the same
            // last-person rule as startSplitPayment.
            val amount = if (splitPaidPersons >= splitCount - 1) openAmount else splitShare
            val person = min(splitPaidPersons + 1, splitCount)
            checkoutPayload = null
            // Naechste Teilzahlung nach kurzer Pause anbieten.
            scope.launch {
                delay(350)
                // Setting the payload after the pause, not in place, leaves checkoutPayload null
                // in between.
                checkoutPayload = CheckoutPayload(
                    emptyMap(), amount, true, "Zahlung $person von $splitCount", "$person/$splitCount",
                )
            }
        }
    }

    fun markAllPaid() {
        // Marks every line fully paid locally and clears the selection; no progress is saved here.
        val updated = paidQuantities.toMutableMap()
        for (line in cart) updated[line.id] = line.quantity
        paidQuantities = updated
        selectedQuantities = emptyMap()
    }

    fun showCheckoutForSelection() {
        // Only lines with positive units are offered, and an empty selection does nothing.
        val selection = selectedQuantities.filterValues { it > 0 }
        if (selection.isEmpty()) return
        withExistingOrder { checkoutPayload = CheckoutPayload(selection) }
    }

    fun commitCheckout(selection: Map<UUID, Int>) {
        val updated = paidQuantities.toMutableMap()
        // Selected units are added to what was already paid.
        for ((k, v) in selection) updated[k] = (updated[k] ?: 0) + v
        paidQuantities = updated
        savePaymentProgressToServer("items_paid")
        val newSel = selectedQuantities.toMutableMap()
        // The committed units are taken out of the selection, and lines reaching 0 are removed.
        for ((k, v) in selection) {
            val rest = (newSel[k] ?: 0) - v
            if (rest > 0) newSel[k] = rest else newSel.remove(k)
        }
        selectedQuantities = newSel
        checkoutPayload = null
        // If this completed the cart, handleFinish follows after 350 ms.
        if (isFullyPaid) {
            scope.launch { delay(350); handleFinish() }
        }
    }

    /**
     * @param notifyStations Bestellung sofort an die Stationen veroeffentlichen.
     */
    fun submitOrder(notifyStations: Boolean = true) {
        // Resumed orders and empty carts are never submitted here.
        if (resumeOrderId != 0 || cart.isEmpty()) return
        // Guard: ein Submit laeuft bereits -> keine zweite Bestellung.
        if (orderSent || didSubmitOrder || isOrderInFlight) return
        // Set before the service call, so a second call is rejected even before the service
        // reports a submitting state.
        didSubmitOrder = true
        orderError = null
        val payload = orderPayload(cart)
        // Records whether this submit notifies the stations; handleFinish publishes later while
        // this stays false.
        orderPublished = notifyStations
        // The active user's employee ID is preferred over the scanned user's, and both may be
        // null.
        val employeeId = loginWebSocketService.activeUser?.employeeId ?: loginWebSocketService.scannedUser?.employeeId
        loginWebSocketService.submitOrder(
            eventId = eventId,
            employeeId = employeeId,
            tableId = tableIdentifier,
            price = totalAmount,
            items = payload.items,
            notes = payload.notes,
            notifyStations = notifyStations,
            ageCheck = ageCheck,
        )
    }

    /**
     * Entfernt einen vom Server gesperrten Artikel aus dem Warenkorb und meldet
     * es. Liefert true, wenn etwas entfernt wurde (dann Zahlung abbrechen).
     */
    fun handleItemNotAllowed(): Boolean {
        // The blocked-item notice is consumed by clearing it, so it is handled only once.
        val info = loginWebSocketService.itemNotAllowed ?: return false
        loginWebSocketService.itemNotAllowed = null
        // The caller removes the item from its own cart first; its unit count and the local line
        // removal together decide the result.
        val removedUnits = onRemoveBlockedItem(info.itemId)
        val stripped = removeCartLines(cart, info.itemId, loginWebSocketService.menuData)
        val removedLines = cart.size - stripped.size
        if (removedUnits > 0 || removedLines > 0) {
            // The local cart is replaced only when lines were actually removed.
            if (removedLines > 0) cart = stripped
            Haptics.warning()
            itemNotAllowedMessage = itemNotAllowedText(info)
            return true
        }
        return false
    }

    fun handleFinish() {
        // Noch nicht bestellt: zuerst bestellen, danach abschliessen.
        if (!orderSent && cart.isNotEmpty()) {
            // The finish is parked in finishAfterSubmit and the order is submitted with station
            // notification; a guarded submitOrder call still returns here.
            finishAfterSubmit = true
            submitOrder()
            return
        }
        // Finishing needs every line paid, which commitSplitPayment and commitCheckout reach by
        // marking lines paid.
        if (!isFullyPaid) {
            orderError = "Es ist noch nicht alles bezahlt. Bitte den offenen Betrag kassieren."
            return
        }
        if (isTableMode) {
            // After a reported table change, the table payment cannot be finished from this state.
            if (tableChangeReported) return
            // Sammelzahlung ist nur online moeglich.
            if (loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected) {
                Haptics.warning()
                orderError = "Keine Verbindung zum Server. Die Sammelzahlung ist nur online " +
                    "möglich – Verbindung prüfen und «Bezahlung abschliessen» erneut antippen."
                return
            }
            orderError = null
            // Marked as sent, and as awaiting the server result, around the mark-paid call.
            tableFinishSent = true
            markAsPaidOnServer()
            awaitingTableResult = true
            return
        }
        // Bons nur mit bestehender Bestellung und online einloesen.
        if (pendingBons.isNotEmpty() && (lastOrderId <= 0 ||
                loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected)
        ) {
            // Bons need an existing order and a connection; the finish stops here with the bons
            // still attached.
            Haptics.warning()
            bonFailureMessage = "Keine Verbindung. Bons können nur online eingelöst werden – " +
                "bitte die Verbindung prüfen und erneut abschliessen, oder die Bons entfernen."
            return
        }
        // Gleicher Fall bei der Wertkarte.
        if (pendingWallet != null && (lastOrderId <= 0 ||
                loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected)
        ) {
            // Same rule for an attached wallet, which also stays attached.
            Haptics.warning()
            walletFailureMessage = "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und " +
                "eingelöst werden. Die Wertkarte bleibt angerechnet – sobald die Verbindung steht, " +
                "erneut abschliessen."
            return
        }
        // Noch nicht veroeffentlichte Bestellung vor dem Abschluss veroeffentlichen.
        if (lastOrderId > 0 && !orderPublished) {
            // An order submitted without station notification is published first, and the returned
            // flag is stored.
            orderPublished = loginWebSocketService.publishOrder(lastOrderId)
        }
        markAsPaidOnServer()
        // With a wallet attached the screen waits for the wallet result, and with bons for the bon
        // result; only otherwise is onCompleted called at once.
        if (pendingWallet != null) {
            // Offen lassen, bis der Server die Wertkarte bestaetigt hat.
            awaitingWalletResult = true
            return
        }
        if (pendingBons.isNotEmpty()) {
            // Offen lassen, bis der Server die Bons bestaetigt hat.
            awaitingBonResult = true
            return
        }
        onCompleted(fullyPaidLineIds, if (lastOrderId > 0) lastOrderId else resumeOrderId)
    }

}

/** A value as the Optional the progress save takes (empty for null). */
@Suppress("UNCHECKED_CAST")
private fun optionalOf(value: String?): Optional<String?> = Optional.ofNullable(value) as Optional<String?>
