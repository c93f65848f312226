/*
 * Holds the whole screen state for bar, cash desk and stand as Compose state, together with the
 * operations that change it. Taps put CartLine entries into cart. present() opens a payment sheet
 * or starts a charge on a paired terminal through relay. Every finished payment goes through
 * registerPayment, which adds to collected according to payMode and calls book once the order is
 * covered. book submits the order through loginWebSocketService, and the returned order ID comes
 * back into handleBooked. handleBooked marks the order paid at once or, when bons or a wallet are
 * involved, waits for handleMarkPaidResult; finishBooking then clears the cart and payment state.
 * At the cash desk a slip number must pass checkPickupNumber and applyPickupCheck before
 * pickupGateOpen lets book run, and all delayed work runs on scope, which close() cancels.
 */
package ch.dranera.taporder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.fmt2
import ch.dranera.taporder.core.fmtChf
import ch.dranera.taporder.core.formatDateTimeMedium
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemPurple
import ch.dranera.taporder.core.systemTeal

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Built per screen from the station, the event and two card flags. localCard true reads cards on
 * this device; otherwise card and TWINT charges go to a paired terminal over relay.
 * loginWebSocketService supplies settings, menu data and stock, and receives order and payment
 * calls. Most fields are Compose state, so writes from the methods here recompose whatever
 * observes them.
 */
internal class BarMainViewState(
    val eventId: Int,
    val station: BarStation,
    val cardEnabled: Boolean,
    val localCard: Boolean,
    val relay: BarRelaySocket,
    val loginWebSocketService: LoginWebSocketService,
) {
    /**
     * Plain field, not Compose state; resetPayState clears it along with the payment progress
     * fields.
     */
    var lastCashDetails: CashPaymentDetails? = null

    /** Coroutine-Scope der Bar-Ansicht. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Warenkorb – Einträge mit stabiler Identität (UUID). */
    var cart by mutableStateOf<List<CartLine>>(emptyList())

    /** Ausgewählte Kategorie. */
    var selectedPageId by mutableStateOf<Int?>(null)

    /** Produkt, für das die Varianten-Auswahl offen ist. */
    var variantParent by mutableStateOf<MenuItemModel?>(null)

    /** Produkt, das als ausverkauft gemeldet wird (Stand, Bestätigungsdialog). */
    var soldOutTarget by mutableStateOf<SoldOutItemTarget?>(null)

    /** Aktive Position im Swipe-Modus. */
    var activeSwipeLineId by mutableStateOf<UUID?>(null)

    /** Position mit offener Mengenkachel. */
    var quantityEditLineId by mutableStateOf<UUID?>(null)

    /** Eingabepuffer der Mengenkachel. */
    val quantityEditTextState: MutableState<String> = mutableStateOf("")
    /**
     * Delegates to quantityEditTextState, so code holding the MutableState object and code using
     * this property read and write the same value.
     */
    var quantityEditText by quantityEditTextState

    /** Anteil des Warenkorbs an der Gesamtbreite. */
    var barCartRatio by mutableStateOf(0.45f)

    /** Aktives Drag-Delta des Bar-Teilers. */
    val barResize = CartResizeState()

    /**
     * Lower bound for barCartRatio; commitCartRatio clamps into this range before snapping.
     */
    val barMinRatio = 0.35f
    /**
     * Upper bound; the default ratio of 0.45 sits in the middle of the range.
     */
    val barMaxRatio = 0.55f

    /** Burger-Menü offen. */
    val showSidebarState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Same delegate pattern: the MutableState and this property share one value.
     */
    var showSidebar by showSidebarState

    /** "Meldungen" offen. */
    var showBarMessages by mutableStateOf(false)

    /** "Support" offen. */
    var showBarSupport by mutableStateOf(false)

    /** "Bestellungen" offen. */
    var showBarOrders by mutableStateOf(false)

    /** "Terminal"-Einstellungen offen. */
    var showTerminalSettings by mutableStateOf(false)

    /** Rückfrage zum Verbinden des Terminals offen. */
    var askConnectTerminal by mutableStateOf(false)

    /** Lokales Tap to Pay offen. */
    var showTapToPay by mutableStateOf(false)

    /** Pfand-Dialog offen. */
    var showBarDeposit by mutableStateOf(false)

    /** "Offene Tische" offen. */
    val showBarOpenTablesState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Delegates to showBarOpenTablesState, so both access paths stay in sync.
     */
    var showBarOpenTables by showBarOpenTablesState

    /** Stand-Layout-Editor offen. */
    var showStandLayout by mutableStateOf(false)

    /** "Ausgeblendete Produkte" offen. */
    var showStandHidden by mutableStateOf(false)

    /** Bestandsliste offen. */
    var showStock by mutableStateOf(false)

    /** Detailansicht eines Produkts – Ansicht, nicht der Warenkorb. */
    var standDetailItem by mutableStateOf<MenuItemModel?>(null)
    /** Voreingestellte Sorte der Detailansicht. */
    var detailPreselectedVariantId by mutableStateOf<Int?>(null)

    /** Warenkorb-Position, deren Details offen sind. */
    var editingCartLineId by mutableStateOf<UUID?>(null)

    /** Hinweis, warum Tap to Pay auf diesem Gerät nicht nutzbar ist. */
    var tapToPayUnsupportedNotice by mutableStateOf<String?>(null)

    /** Kurz-Hinweis der Seitenleiste. */
    var sidebarInfo by mutableStateOf<String?>(null)

    /** Zahl-Sheet "Bar" offen. */
    var showCash by mutableStateOf(false)

    /** Wertkarten-Zahlung ("other") offen. */
    var showWertkarte by mutableStateOf(false)

    /** Lokales Kartenlesen offen. */
    var showLocalCard by mutableStateOf(false)

    /** Lokales TWINT offen. */
    var showLocalTwint by mutableStateOf(false)

    /** Warenkorb leeren: Rückfrage offen. */
    var barClearCartConfirm by mutableStateOf(false)

    /** Rückfrage zum Löschen dieser Position offen. */
    var barDeleteLineId by mutableStateOf<UUID?>(null)

    /** Laufende Belastung am gekoppelten Terminal: Eintrag, Art, Charge-ID, Status, Betrag, Meldung. */
    var cardChargeItem by mutableStateOf<BarCardCharge?>(null)
    /**
     * Either "card" or "twint", as passed to startTerminalCharge; onChargeResult only acts when it
     * is "card".
     */
    var cardChargeKind by mutableStateOf("card")
    /**
     * ID of the running charge. Relay callbacks with any other ID are ignored, so results from an
     * earlier charge cannot change the current one.
     */
    var cardChargeId by mutableStateOf("")
    /**
     * Values set in this class are "pending", "queued", "success", "failed" and "cancelled";
     * cardChargeStatusText also maps "collecting".
     */
    var cardChargeStatus by mutableStateOf("pending")
    /**
     * The amountDue captured when the charge started; registerPayment receives this value on
     * terminal success or on a TWINT confirmation.
     */
    var cardChargeAmount by mutableStateOf(0.0)
    /**
     * Terminal or queue message; when it is empty, cardChargeStatusText uses its default wording.
     */
    var cardChargeMessage by mutableStateOf("")

    /** Wertkarte mit Vorher-/Nachher-Fotos vom Terminal. */
    var showWkFields by mutableStateOf(false)
    /**
     * Base64 photo for the "before" slot, written by relay.onCapturePhoto; present("other") clears
     * both photos before opening the fields.
     */
    var wkBeforeB64 by mutableStateOf<String?>(null)
    /**
     * Written for every slot other than "before".
     */
    var wkAfterB64 by mutableStateOf<String?>(null)
    /** Welches Foto gerade angefordert wird ("before"/"after") – null = keines. */
    var wkPendingSlot by mutableStateOf<String?>(null)

    /** Zahlmodus; wird bei jeder neuen Bestellung zurückgesetzt. */
    var payMode by mutableStateOf<BarPayMode>(BarPayMode.total)
    /**
     * Number of people in split mode; each share except the last is total / splitPeople rounded to
     * cents.
     */
    var splitPeople by mutableStateOf(2)
    /**
     * Number of split payments made so far; any value above 0 locks line details and cart
     * demotion.
     */
    var splitPaid by mutableStateOf(0)
    /**
     * Everything counted toward the order: money, bon value and wallet amounts. total - collected
     * is the open rest used by stepAmountDue.
     */
    var collected by mutableStateOf(0.0)
    /**
     * After each per-item payment, registerPayment merges selectQty into this map; allItemsPaid
     * compares it with the line quantities.
     */
    var paidLineQty by mutableStateOf<Map<UUID, Int>>(emptyMap()) // bezahlte Mengen je Position
    /**
     * Cleared after every registered payment, by removeBarWallet, and by resetPayState.
     */
    var selectQty by mutableStateOf<Map<UUID, Int>>(emptyMap()) // Auswahl dieser Zahlrunde je Position
    /**
     * Tips from earlier partial payments. They are handed to book once the order is covered, so
     * the booking carries all tips.
     */
    var accumTip by mutableStateOf(0.0)

    // Zahlungsteile und Angaben der laufenden Buchung.
    var paymentParts by mutableStateOf<List<PaymentPartDraft>>(emptyList())
    /**
     * Method recorded by book for markOrderPaid; retryBonBooking and rebookAfterPickupReject reuse
     * it.
     */
    var pendingMethod by mutableStateOf<String?>(null)
    /**
     * Tip recorded by book and sent to markOrderPaid.
     */
    var pendingTip by mutableStateOf(0.0)
    /**
     * Photos recorded by book; applyBarBons reuses them when cash was taken beside the bons.
     */
    var pendingPhotos by mutableStateOf<List<PaymentPhotoPayload>>(emptyList())
    /**
     * Set by book right before submitOrder; while it is true, barCartDemotable and
     * bonRebookPending are false.
     */
    var awaitingOrderId by mutableStateOf(false)

    /** Bestellung gebucht → kurz Bestätigung anzeigen. */
    var justBooked by mutableStateOf(false)

    // Bons einlösen.
    var showBon by mutableStateOf(false)
    /** Anzurechnende Bons. */
    var pendingBons by mutableStateOf<List<BonRedemptionDraft>>(emptyList())
    /**
     * Quote for pendingBons. applyBarBons adds its bonAmount to collected, and removeBarBons
     * subtracts the same amount again.
     */
    var bonQuote by mutableStateOf<BonQuote?>(null)

    /** Bestell-ID einer bereits angelegten, noch nicht abgeschlossenen Bestellung;
     *  solange > 0 ist der Warenkorb gesperrt. */
    var rebookOrderId by mutableStateOf(0)
    /**
     * True while a markOrderPaid call for bons or a wallet is outstanding. handleMarkPaidResult
     * takes its first branch only while this is set.
     */
    var awaitingMarkPaid by mutableStateOf(false)

    /** Neben den Bons bereits kassierter Betrag. */
    var bonRestCollected by mutableStateOf(0.0)

    /** Wertkarten-Zahlung offen. */
    var showWalletPay by mutableStateOf(false)
    /** Wertkarten-Seite offen. */
    var showWalletPage by mutableStateOf(false)
    /**
     * Wallet redemption for this order; while it is non-null, cart edits are blocked and book
     * needs a connection.
     */
    var pendingWallet by mutableStateOf<WalletRedemptionDraft?>(null)
    /**
     * Quote that came with pendingWallet; it is always cleared together with it.
     */
    var walletQuote by mutableStateOf<WalletQuote?>(null)
    /**
     * amountDue subtracts this reserved wallet share; registerPayment moves it into
     * walletCollected and adds it to the effective amount.
     */
    var walletStepAmount by mutableStateOf(0.0)  // nur für den laufenden Einlöseschritt
    /** Betrag der eingelösten Wertkarten-Zahlungen dieser Bestellung,
     *  separat von Bar/Karte. */
    var walletCollected by mutableStateOf(0.0)

    /** Letzte Geld-Zahlart (ohne Wertkarte/Bon); ersetzt beim Buchen "wallet". */
    var lastMoneyMethod by mutableStateOf<String?>(null)

    /** Zuletzt gebuchte Bestellung, für die Rückmeldung von markPaid. */
    var lastBookedOrderId by mutableStateOf(0)

    /** Bestellung, für die eine Quittung angeboten wird, und ob sie am Terminal liegt. */
    var receiptOfferOrderId by mutableStateOf<Int?>(null)
    /**
     * When true, closeReceiptOffer sends an empty receipt over the relay before it clears the
     * offer.
     */
    var receiptOnTerminal by mutableStateOf(false)
    /** Quittung: Erstellung oder Warten auf die Bestellnummer läuft. */
    var receiptBusy by mutableStateOf(false)
    /** Quittung: Warten auf die Server-Bestellnummer aktiv. */
    var receiptWaitingForOrder by mutableStateOf(false)
    /** Quittung: Fehlermeldung. */
    var receiptError by mutableStateOf<String?>(null)
    /** Quittung lokal anzeigen. */
    var showLocalReceipt by mutableStateOf(false)

    var perItemResizing by mutableStateOf(false)

    /** Meldung zu Buchung oder Bestand als Dialog. */
    var bookingAlert by mutableStateOf<String?>(null)

    // Nicht erlaubte Produkte und Altersprüfung.
    var itemNotAllowedMessage by mutableStateOf<String?>(null)
    var ageGate by mutableStateOf<AgeGateRequest?>(null)
    /**
     * Sent with submitOrder and cleared by finishBooking, so a confirmation covers only the cart
     * it was given for.
     */
    var ageConfirmedForCart by mutableStateOf<AgeCheckConfirmation?>(null)

    /** Tisch für Bar-/Stand-Buchungen. */
    val barTableId = "9999"
    /** Abreisszettel-Nummer (Kasse). */
    var pickupNumber by mutableStateOf<Int?>(null)
    /** Eingabepuffer des Nummernfelds. */
    val pickupTextState: MutableState<String> = mutableStateOf("")
    /**
     * Shares its value with pickupTextState.
     */
    var pickupText by pickupTextState
    /** true = Nummer vom Server freigegeben → Zahlung erlaubt. */
    var pickupVerified by mutableStateOf(false)
    /** Doppeltipp-Hinweis, kurz eingeblendet. */
    var pickupDoubleTapHint by mutableStateOf(false)
    /**
     * True from checkPickupNumber until applyPickupCheck receives the result for the same number;
     * pickupStatusText shows it first.
     */
    var pickupChecking by mutableStateOf(false)
    /**
     * Rejection or input message; pickupStatusText shows it only when no check is running and the
     * number is not verified.
     */
    var pickupMessage by mutableStateOf<String?>(null)

    /** Nummern-Eingabe offen. */
    var showPickupEntry by mutableStateOf(false)
    /** Token dieses Geräts für die Reservierung der Zettelnummer. */
    var pickupToken by mutableStateOf(UUID.randomUUID().toString())
    /** Zahlung ist erfasst, Nummer aber nicht gebucht → nur Nummer ändern. */
    var pickupRebookPending by mutableStateOf(false)

    /** Meldung, wenn die Zettelnummer beim Buchen abgelehnt wurde. */
    var pickupAlert by mutableStateOf<String?>(null)

    /** Beschriftung nach dem Buchen – "Gebucht" oder "Nr. 42 gebucht". */
    var bookedLabel by mutableStateOf("Gebucht")

    /**
     * True only for a set and verified number, for example 42 with pickupVerified true. It turns
     * false as soon as checkPickupNumber starts a new check.
     */
    val pickupNeedsDoubleTap: Boolean get() = pickupVerified && pickupNumber != null

    /**
     * Opens the number entry prefilled with the current number, for example 42 becomes "42", or
     * left empty when no number is set.
     */
    fun openPickupEntry() {
        Haptics.light()
        // Cancels a running hint timer first, so it cannot act after the entry has opened.
        pickupDoubleTapHintJob?.cancel()
        pickupDoubleTapHint = false
        pickupText = pickupNumber?.toString() ?: ""
        showPickupEntry = true
    }

    /**
     * Keeps the hint timer so that a new flash can replace it; otherwise an older job could hide a
     * newer hint early.
     */
    private var pickupDoubleTapHintJob: Job? = null

    /** Blendet den Doppeltipp-Hinweis für 1,8 s ein. */
    fun flashPickupDoubleTapHint() {
        Haptics.selection()
        pickupDoubleTapHint = true
        // Cancelling the previous job keeps the hint visible for the full 1.8 s after the latest
        // tap.
        pickupDoubleTapHintJob?.cancel()
        pickupDoubleTapHintJob = scope.launch {
            delay(1_800)
            pickupDoubleTapHint = false
        }
    }

    /** Tisch-ID der Bestellung: an der Kasse aus der Zettelnummer, sonst barTableId. */
    val orderTableId: String
        get() = when (station) {
            // Falls back to 0 when no number is set; pickupGateOpen keeps book from running at the
            // cash desk without a verified number anyway.
            BarStation.kasse -> PickupNumber.tableId(pickupNumber ?: 0)
            else -> barTableId
        }

    /**
     * Only the cash desk needs a verified slip number; book returns early while this is false.
     */
    val pickupGateOpen: Boolean get() = station != BarStation.kasse || pickupVerified

    /**
     * All due amounts below are derived from this sum of line charges.
     */
    val total: Double get() = cart.sumOf { it.lineCharge }
    val itemCount: Int get() = cart.sumOf { it.quantity }

    /** Pfand verfügbar: aktiviert und Pfandtypen vorhanden. */
    val depositAvailable: Boolean
        get() {
            // Null settings, null menu data or null depositTypes all give false, because both
            // checks compare with true or false explicitly.
            val s = loginWebSocketService.eventSettings
            return s?.depositEnabled == true &&
                loginWebSocketService.menuData?.depositTypes?.isEmpty() == false
        }

    /** Pfand-Aktion: an der Kasse immer, sonst nur wenn für die Bar freigegeben. */
    val barDepositHandler: (() -> Unit)?
        get() {
            // A null handler means no deposit action is offered.
            if (!depositAvailable) return null
            if (station != BarStation.kasse) {
                // Bars and stands also need depositBarEnabled; null settings count as disabled.
                if (loginWebSocketService.eventSettings?.depositBarEnabled != true) return null
            }
            // The lambda only launches showBarDepositAfterDelay on scope, so the dialog opens
            // asynchronously.
            return { scope.launch { showBarDepositAfterDelay() } }
        }

    /** Pfand per Karte nur mit lokalem, unterstütztem Tap to Pay. */
    val barDepositCardAllowed: Boolean
        get() = localCard && cardEnabled && TapToPayDeviceSupport.getStatus().isSupported

    /** AppHints aus den Event-Settings. */
    val appHints: AppHintsModel? get() = loginWebSocketService.eventSettings?.appHints

    /** Hinweis- und Bestandsbanner am Warenkorb. */
    val barCartBanners: List<CartHintBannerModel>
        get() = AppHintEvaluator.cartBanners(appHints, appHintLines(cart)) +
            CartStockGuard.banners(cart, loginWebSocketService)

    /** Warenkorb darf angepasst werden: noch keine Zahlung begonnen, kein Rebook. */
    val barCartDemotable: Boolean get() = !cartLockedByRebook &&
        splitPaid == 0 && collected < 0.005 && paidLineQty.isEmpty() &&
        pendingBons.isEmpty() && pendingWallet == null && cardChargeItem == null &&
        !showCash && !showLocalCard && !showLocalTwint && !showWertkarte && !showBon &&
        !showWalletPay && !awaitingOrderId && !awaitingMarkPaid

    /** Reduziert Positionen auf die erlaubten Mengen; liefert die reduzierten Mengen. */
    fun demoteCartForHolds(allowed: Map<Int, Int>): Map<Int, Int> {
        // The reduction is delegated to CartStockGuard.demote; when nothing is reduced, the cart
        // stays untouched.
        val r = CartStockGuard.demote(cart, allowed)
        if (r.reduced.isEmpty()) return r.reduced
        cart = r.cart
        // Clears the swipe selection if its line was removed, so it never points to a line that is
        // gone.
        activeSwipeLineId?.let { swipeId -> if (cart.none { it.id == swipeId }) activeSwipeLineId = null }
        return r.reduced
    }

    /** Klemmt den Warenkorb vor der Zahlart auf den Bestand, solange noch nichts
     *  kassiert ist. true = Warenkorb geändert. */
    fun clampCartToStockBeforePayment(): Boolean {
        // Refuses once any payment, bon or wallet is recorded, because the collected amounts were
        // computed against the current cart.
        if (cartLockedByRebook || splitPaid != 0 || collected >= 0.005 ||
            paidLineQty.isNotEmpty() || pendingBons.isNotEmpty() ||
            pendingWallet != null) return false
        // A null result from clamp means the cart already fits the stock.
        val res = CartStockGuard.clamp(cart, loginWebSocketService) ?: return false
        cart = res.cart
        activeSwipeLineId?.let { swipeId -> if (cart.none { it.id == swipeId }) activeSwipeLineId = null }
        Haptics.warning()
        // Shows the clamp note and asks for the method again; returning true tells the caller that
        // the cart changed.
        bookingAlert = "Bestand geändert\n\n${res.note}\n\nBitte den Warenkorb prüfen und die Zahlart erneut wählen."
        return true
    }

    /** Betragsgrenzen-Banner. */
    val barAmountBanner: CartHintBannerModel?
        get() = AppHintEvaluator.amountBanner(appHints, total)

    /**
     * Event methods, minus card where this device or the terminal cannot take cards, falling back
     * to cash, then filtered by the event's amount limits.
     */
    val methods: List<String>
        get() {
            var base = loginWebSocketService.eventSettings?.paymentMethods ?: emptyList()
            if (!cardEnabled) base = base.filter { it != "card" }           // Gerät ohne Kartenzahlung
            // Card is dropped only when a connected terminal explicitly reports no card
            // capability; null keeps card.
            if (!localCard && relay.peerConnected && relay.terminalCardCapable == false) {
                base = base.filter { it != "card" }                         // Terminal kann keine Karten
            }
            // The cash fallback applies before the amount filter, so allowsMethod can still leave
            // the list empty.
            if (base.isEmpty()) base = listOf("cash")
            val settings = loginWebSocketService.eventSettings
            val amount = amountDue
            // Amount limits apply only above 0.001, so with nothing due the list is not filtered
            // by amount.
            if (settings != null && amount > 0.001) {
                base = base.filter { settings.allowsMethod(it, amount) }
            }
            return base
        }

    val bonTileVisible: Boolean
        get() {
            // Hidden outside total mode, once bons are applied, during a pickup rebook, while a
            // wallet is in use, or once money beyond the bon rest is collected. Example: 10.00
            // collected, all of it bon rest, gives 0 and keeps the tile.
            if (payMode != BarPayMode.total || pendingBons.isNotEmpty() ||
                pickupRebookPending ||
                collected - bonRestCollected > 0.001 ||
                pendingWallet != null || walletStepAmount > 0.001) return false
            // Also needs offersBons in the settings; null settings hide the tile.
            return loginWebSocketService.eventSettings?.offersBons == true
        }

    /** Bestellung bezahlt, Bons/Wertkarte aber noch nicht verbucht → "Buchung wiederholen". */
    val bonRebookPending: Boolean
        get() = (pendingBons.isNotEmpty() || pendingWallet != null) &&
            walletStepAmount <= 0.001 &&
            !awaitingMarkPaid && !awaitingOrderId &&
            total - collected <= 0.005 &&
            (rebookOrderId > 0 || pendingMethod != null)

    /** Bestellung schon angelegt → Positionen sind gesperrt. */
    val cartLockedByRebook: Boolean get() = rebookOrderId > 0

    /**
     * Explains why edits are refused while rebookOrderId is set; the cart-editing entry points
     * call it and then return.
     */
    fun showCartLockedHint() {
        Haptics.warning()
        bookingAlert =
            "Bestellung #$rebookOrderId ist bereits angelegt – die Positionen können nicht mehr geändert werden. " +
                "Bitte nur noch den offenen Betrag kassieren, oder den Warenkorb leeren " +
                "(die Bestellung wird dann zurückgenommen)."
    }

    /**
     * Money methods with the bon tile first and the wallet tile right after it. Example: both
     * tiles visible with [cash, card] gives [bon, wallet, cash, card].
     */
    val displayMethods: List<String>
        get() = buildList {
            addAll(methods)
            if (bonTileVisible) add(0, "bon")
            // Without the bon tile, the wallet tile goes to index 0 instead.
            if (walletTileVisible) add(if (bonTileVisible) 1 else 0, "wallet")
        }

    /** Wertkarten-Kachel: Einlösen verfügbar und noch Betrag offen. */
    val walletTileVisible: Boolean
        get() = loginWebSocketService.walletRedeemAvailable &&
            pendingWallet == null && !pickupRebookPending && amountDue > 0.005


    /** Offene Tische: nur mit Tisch-Tabs, an Kasse und Bar (nicht am Stand). */
    val barTablesHandler: (() -> Unit)?
        get() {
            // Open tables are offered only with table tabs enabled and only at the cash desk and the
            // bar.
            if (station == BarStation.stand) return null
            // Requires table tabs to be enabled for the event.
            if (!loginWebSocketService.tableTabsEnabled) return null
            // Only the kasse and bar stations get the open-tables action.
            if (station != BarStation.kasse && station != BarStation.bar) return null
            return { scope.launch { showBarOpenTablesAfterDelay() } }
        }

    val barWalletHandler: (() -> Unit)?
        get() {
            // Null hides the wallet action when the sidebar wallet is not available.
            if (!loginWebSocketService.walletSidebarAvailable) return null
            return { scope.launch { showWalletPageAfterDelay() } }
        }

    /**
     * Undoes applyBarBons: subtracts the quoted bon amount from collected, never going below 0,
     * and drops the bons and the quote. bonRestCollected stays as it is.
     */
    fun removeBarBons() {
        // Must run before bonQuote is cleared, because bonAmountApplied reads the quote.
        collected = (collected - bonAmountApplied).coerceAtLeast(0.0)
        pendingBons = emptyList()
        bonQuote = null
    }

    /**
     * 0 while no bon quote is set.
     */
    val bonAmountApplied: Double get() = bonQuote?.bonAmount ?: 0.0
    /**
     * Money collected apart from bons and wallet. Example: collected 30, bons 10 and wallet 5 give
     * 15. book uses this to book a wallet order under the money method.
     */
    val cashCollected: Double get() = (collected - bonAmountApplied - walletCollected).coerceAtLeast(0.0)

    // MARK: Wertkarte

    fun applyBarWallet(draft: WalletRedemptionDraft, quote: WalletQuote) {
        // Applies a wallet redemption against the current amountDue.
        val due = amountDue
        // A wallet amount larger than due is cut down to due, rounded by roundTo005. Example: due
        // 12.00 with a draft of 20.00 gives 12.00; the 0.001 margin ignores float noise.
        val amount = if (draft.amount > due + 0.001) {
            draft.copy(amount = WalletRedemptionDraft.roundTo005(due))
        } else {
            draft
        }
        pendingWallet = amount
        walletQuote = quote
        // The wallet share of this step, never more than due.
        val step = min(amount.amount, due)
        // If at most 0.005 remains open, the wallet pays the step directly. Otherwise the share is
        // held back: due 20 with wallet 8 leaves an amountDue of 12 for money.
        if (due - step <= 0.005) {
            // Wertkarte deckt den offenen Betrag → direkt als Zahlung verbuchen.
            registerPayment("wallet", step)
        } else {
            walletStepAmount = step
        }
    }

    /**
     * Two cases. A held step only releases the reserved share. A wallet already registered is
     * subtracted from collected, walletCollected is zeroed, and the mode returns to total with the
     * selection cleared.
     */
    fun removeBarWallet() {
        if (walletStepAmount > 0.001) {
            walletStepAmount = 0.0
        } else {
            collected = (collected - walletCollected).coerceAtLeast(0.0)
            walletCollected = 0.0
            if (payMode != BarPayMode.total) payMode = BarPayMode.total
            selectQty = emptyMap()
        }
        pendingWallet = null
        walletQuote = null
        // If the booking method was wallet, it falls back to the last money method, which may be
        // null.
        if (pendingMethod == "wallet") pendingMethod = lastMoneyMethod
    }

    // MARK: Buchen

    val amountDue: Double get() = (stepAmountDue - walletStepAmount).coerceAtLeast(0.0)

    /**
     * Due for the current step before the wallet share is taken off: the whole rest, a split
     * share, or the selected items, always capped by the rest.
     */
    val stepAmountDue: Double
        get() {
            // Overpayment gives 0 rather than a negative rest.
            val rest = (total - collected).coerceAtLeast(0.0)
            return when (payMode) {
                BarPayMode.total -> rest
                BarPayMode.split -> {
                    // All people but the last pay a rounded share, and the last one pays the exact
                    // rest. Example: total 10.00 for 3 people gives 3.33, 3.33, then 3.34.
                    if (splitPeople > 0 && splitPaid < splitPeople - 1) {
                        // The share is rounded to cents through roundToLong on hundredths and
                        // capped by the rest.
                        min(rest, (total / splitPeople * 100).roundToLong() / 100.0)
                    } else {
                        rest
                    }
                }
                BarPayMode.perItem -> {
                    // Sum of unitCharge times selected quantity, capped by the rest; a selected ID
                    // that is no longer in the cart counts as 0.
                    min(
                        selectQty.entries.sumOf { (id, qty) ->
                            (cart.firstOrNull { it.id == id }?.unitCharge ?: 0.0) * qty
                        },
                        rest,
                    )
                }
            }
        }

    /** Positionen MIT Betrag – Gratisartikel (0 CHF) sind gar nicht zahlbar/bezahlt. */
    val payableLines: List<CartLine> get() = cart.filter { it.unitCharge > 0.001 }
    /**
     * Free lines are ignored, and an empty cart never counts as fully paid.
     */
    val allItemsPaid: Boolean
        get() = cart.isNotEmpty() && payableLines.all { (paidLineQty[it.id] ?: 0) >= it.quantity }

    /**
     * Never negative, even when more was paid than the line now holds.
     */
    fun unpaidQty(line: CartLine): Int = (line.quantity - (paidLineQty[line.id] ?: 0)).coerceAtLeast(0)

    /**
     * Records one finished payment: adds a money part, accounts for the wallet, and advances
     * collected by payMode, booking once the order is covered.
     */
    fun registerPayment(method: String, amount: Double, tip: Double = 0.0, photos: List<PaymentPhotoPayload> = emptyList(),cash: CashPaymentDetails? = null) {
        // Wertkarte bucht keinen Geldteil.
        val billedAmount = if (method == "wallet") 0.0 else amount
        // A wallet payment passes 0 as its money amount, so the part carries at most a tip.
        addMoneyPart(method, billedAmount, tip, photos,cash)

        // Wertkarten-Guthaben gehört zur Bezahlung, wird aber nicht als Geldteil verbucht.
        var effective = amount
        // A held wallet step belongs to this payment. Example: wallet 8 held and cash 12 paid
        // gives effective 20, and walletCollected grows by 8.
        if (walletStepAmount > 0.001) {
            effective += walletStepAmount
            walletCollected += walletStepAmount
            walletStepAmount = 0.0
        } else if (method == "wallet") {
            // A direct wallet payment from applyBarWallet counts fully as wallet.
            walletCollected += effective
        }

        // Nur Geld-Zahlarten merken (nicht Wertkarte/Bon).
        if (method != "wallet" && method != "bon") lastMoneyMethod = method

        when (payMode) {
            BarPayMode.total -> {
                // With bons or a wallet involved, amounts accumulate in collected so rest amounts
                // and retries stay consistent. A plain total payment books at once without
                // touching collected.
                if (pendingBons.isNotEmpty() || pendingWallet != null) {
                    // Restbetrag als gemischte Zahlung erfassen.
                    collected += effective
                    // The tip is kept for a possible retry through book.
                    accumTip += tip
                    // Neben den Bons kassierter Betrag.
                    if (pendingBons.isNotEmpty()) bonRestCollected += billedAmount
                    // Books with all tips so far; the order may still stay open if bons or a
                    // wallet wait for markOrderPaid.
                    book(method, accumTip, photos)
                } else {
                    // The earlier tips plus this tip go to the booking.
                    book(method, accumTip + tip, photos)
                }
            }
            // Each split payment counts one person.
            BarPayMode.split -> {
                collected += effective
                splitPaid += 1
                accumTip += tip
                // Books after the last person, or as soon as collected is within 0.01 of total.
                if (splitPaid >= splitPeople || collected >= total - 0.01) {
                    book(method, accumTip, photos)
                }
            }
            BarPayMode.perItem -> {
                // Adds this round's selection to the paid quantities. Example: paid {A:1} plus
                // selected {A:1, B:2} gives {A:2, B:2}.
                val merged = paidLineQty.toMutableMap()
                for ((id, qty) in selectQty) {
                    merged[id] = (merged[id] ?: 0) + qty
                }
                paidLineQty = merged
                selectQty = emptyMap()
                collected += effective
                accumTip += tip
                // Books when every payable line is paid or the amount is covered within 0.01.
                if (allItemsPaid || collected >= total - 0.01) {
                    book(method, accumTip, photos)
                } else {
                    val available = payableLines.sumOf { unpaidQty(it) }
                    // With exactly one unpaid piece left, the mode switches to total, whose due is
                    // the remaining rest.
                    if (available == 1) payMode = BarPayMode.total // nur noch ein Stück offen
                }
            }
        }
    }

    /**
     * Order ID for a receipt: the last booked order, then the offered ID, then a positive
     * submitted ID from the service, otherwise 0.
     */
    val receiptOrderId: Int
        get() = when {
            lastBookedOrderId > 0 -> lastBookedOrderId
            (receiptOfferOrderId ?: 0) > 0 -> receiptOfferOrderId!!
            // A submitted state with a non-positive ID counts as 0.
            loginWebSocketService.orderSubmitState is OrderSubmitState.Submitted ->
                (loginWebSocketService.orderSubmitState as OrderSubmitState.Submitted).orderId.takeIf { it > 0 } ?: 0
            else -> 0
        }

    /**
     * With a known ID, the receipt goes to the terminal when one is paired and card reading is not
     * local; otherwise it is shown on this device.
     */
    fun showReceiptForCharge() {
        receiptError = null
        if (receiptOrderId > 0) {
            receiptWaitingForOrder = false
            receiptOfferOrderId = receiptOrderId
            if (!localCard && relay.peerConnected) {
                showReceiptOnTerminal()
            } else {
                showLocalReceipt = true
            }
            return
        }
        // Without an ID, split and per-item modes must first collect the full amount; total mode
        // goes on to wait.
        if (!(collected >= total - 0.01) && payMode != BarPayMode.total) {
            receiptError = "Die Quittung gibt es, sobald der ganze Betrag kassiert ist."
            return
        }
        // Prevents a second waiting loop from starting.
        if (receiptWaitingForOrder) return
        receiptWaitingForOrder = true
        receiptBusy = true
        // Bis zu 10 s auf die Bestellnummer warten.
        scope.launch {
            // Polls every 250 ms for up to 10 s; the loop stops early when an ID arrives or when
            // closeReceiptOffer clears the waiting flag.
            val deadline = Date(Date().time + 10_000)
            while (receiptWaitingForOrder && receiptOrderId == 0 && Date().before(deadline)) {
                delay(250)
            }
            // The offer was closed meanwhile, so nothing is shown.
            if (!receiptWaitingForOrder) return@launch
            receiptWaitingForOrder = false
            receiptBusy = false
            if (receiptOrderId > 0) {
                // With an ID now known, the recursive call takes the first branch and returns.
                showReceiptForCharge()
            } else {
                receiptError = "Die Bestellung wurde nicht gebucht (keine Bestellnummer erhalten) – bitte die Verbindung prüfen."
            }
        }
    }

    /**
     * Needs a positive offered ID; the actual send runs on scope in the suspend overload.
     */
    fun showReceiptOnTerminal() {
        val orderId = receiptOfferOrderId ?: return
        if (orderId <= 0) return
        receiptBusy = true
        receiptError = null
        scope.launch { showReceiptOnTerminal(orderId) }
    }

    fun closeReceiptOffer() {
        // Only a receipt on the terminal needs the empty send. The resets that follow also stop a
        // running wait loop.
        if (receiptOnTerminal) relay.sendReceipt("")
        receiptWaitingForOrder = false
        receiptOnTerminal = false
        receiptBusy = false
        receiptError = null
        receiptOfferOrderId = null
    }

    /**
     * Appends a part only for money methods, and only when amount plus tip exceeds 0.004; a
     * negative tip is stored as 0.
     */
    fun addMoneyPart(method: String, amount: Double, tip: Double = 0.0, photos: List<PaymentPhotoPayload> = emptyList(),cash: CashPaymentDetails? = null) {
        if (!PaymentPartDraft.isMoney(method) || amount + tip <= 0.004) return
        // Card parts are tagged tap_to_pay or terminal according to localCard. Cash parts carry
        // the cash details, and "other" gets a flag when photos came along.
        paymentParts = paymentParts + PaymentPartDraft(
            method,
            amount,
            max(0.0, tip),
            when (method) {
                "card" -> if (localCard) "tap_to_pay" else "terminal"
                else -> null
            },
            if (method == "cash") cash else null,
            method == "other" && photos.isNotEmpty(),
        )
    }

    /**
     * Returns the payment progress to its start, including rebookOrderId, which unlocks the cart.
     * pendingMethod, pendingTip and pendingPhotos are not touched here.
     */
    fun resetPayState() {
        payMode = BarPayMode.total
        paymentParts = emptyList()
        lastCashDetails = null
        splitPaid = 0
        collected = 0.0
        paidLineQty = emptyMap()
        selectQty = emptyMap()
        accumTip = 0.0
        pendingBons = emptyList()
        bonQuote = null
        rebookOrderId = 0
        bonRestCollected = 0.0
        pendingWallet = null
        walletQuote = null
        walletStepAmount = 0.0
        walletCollected = 0.0
        lastMoneyMethod = null
    }

    // MARK: Relay

    fun setupRelay() {
        // With local card reading, no relay callbacks are installed.
        if (localCard) return   // lokales Kartenlesen braucht kein Relay
        // Results apply only to the running card charge with the matching ID.
        relay.onChargeResult = { chargeId, status, message, _, txId ->
            if (cardChargeItem != null && chargeId == cardChargeId && cardChargeKind == "card") {
                cardChargeStatus = status
                cardChargeMessage = message
                if (status == "success") {
                    // The terminal's transaction ID is passed on before the payment is registered.
                    StripeTapToPayService.shared.noteTerminalCardPayment(txId)
                    Haptics.success()
                    // Registers the amount captured at charge start; this may book the order.
                    registerPayment("card", cardChargeAmount)
                } else if (status == "failed" || status == "cancelled") {
                    // A failed or cancelled charge is cleared later by
                    // clearCardChargeAfterSetupRelay with the same ID.
                    scope.launch { clearCardChargeAfterSetupRelay(chargeId) }
                }
            }
        }
        // Photos arrive per slot; the pending marker is cleared only for the slot that was
        // delivered.
        relay.onCapturePhoto = { slot, base64 ->
            if (slot == "before") wkBeforeB64 = base64 else wkAfterB64 = base64
            if (wkPendingSlot == slot) wkPendingSlot = null
         }

        // Warteschlange am Terminal: "waiting" zeigt die belegende Station, "starting"
        // löscht die Wartemeldung, "cancelled" beendet die Belastung.
        relay.onQueue = { chargeId, queueState, _, informationFromMeeting ->
            if (cardChargeItem != null && chargeId == cardChargeId) {
                // Queue updates only touch the running charge with the matching ID.
                when (queueState) {
                    "waiting" -> {
                        cardChargeStatus = "queued"
                        cardChargeMessage = informationFromMeeting
                    }
                    "starting" -> {
                        // "starting" only ends the queued state; any other status is kept.
                        if (cardChargeStatus == "queued") {
                            cardChargeStatus = "pending"
                            cardChargeMessage = ""
                        }
                    }
                    "cancelled" -> {
                        cardChargeStatus = "cancelled"
                        cardChargeMessage = "Terminal hat die Anfrage verworfen"
                        scope.launch { clearCardChargeAfterSetupRelay3(chargeId) }
                    }
                }
            }
        }
    }

    // MARK: - Zettelnummer

    val pickupStatusText: String
        get() = when {
            // Precedence: a running check, then verified, then a message, then the allowed range
            // or a generic hint.
            pickupChecking -> "Wird geprüft …"
            pickupVerified -> "Frei – Zahlung freigegeben"
            pickupMessage != null -> pickupMessage!!
            else -> {
                val range = loginWebSocketService.eventSettings?.pickupRangeText.orEmpty()
                if (range.isEmpty()) "Nummer vom Abreisszettel, vor der Zahlung eingeben" else "Erlaubt: $range"
            }
        }

    /**
     * Validates the typed number, releases the previous reservation if the number changed, and
     * asks the server; the answer arrives through applyPickupCheck.
     */
    fun checkPickupNumber() {
        val number = pickupText.trim().toIntOrNull()
        // Empty, non-numeric, zero and negative input get a message and leave the state unchanged.
        if (number == null || number <= 0) {
            pickupMessage = "Bitte eine Zettelnummer eingeben."
            return
        }
        val previous = pickupNumber
        // Andere Nummer als bisher → alte Reservierung freigeben.
        if (previous != null && previous != number) {
            // Checking the same number again keeps its reservation.
            loginWebSocketService.releasePickupNumber(eventId, previous, pickupToken)
        }
        pickupNumber = number
        pickupVerified = false
        pickupMessage = null
        pickupChecking = true
        // Clears the previous result so that an old answer is not read for this number.
        loginWebSocketService.pickupCheck = null
        loginWebSocketService.checkPickupNumber(eventId, number, pickupToken)
    }

    /**
     * release true frees the reservation, and only at the cash desk; finishBooking passes false
     * because the booking has used the number.
     */
    fun resetPickupState(release: Boolean) {
        val number = pickupNumber
        if (release && number != null && station == BarStation.kasse) {
            loginWebSocketService.releasePickupNumber(eventId, number, pickupToken)
        }
        pickupNumber = null
        pickupText = ""
        pickupVerified = false
        pickupChecking = false
        pickupMessage = null
        pickupRebookPending = false
        pickupDoubleTapHintJob?.cancel()
        pickupDoubleTapHint = false
        // A fresh token for the next reservation.
        pickupToken = UUID.randomUUID().toString()
    }

    /**
     * Unsupported devices get the status text as a notice; supported ones open the sheet after 350
     * ms on scope.
     */
    fun openTapToPay() {
        val status = TapToPayDeviceSupport.getStatus()
        if (!status.isSupported) {
            tapToPayUnsupportedNotice = status.text
            return
        }
        scope.launch {
            delay(350)
            showTapToPay = true
        }
    }

    /**
     * Receives the order ID after book. Without bons or a wallet, the order is marked paid and the
     * booking finishes at once; otherwise it waits for a connection or for the mark-paid result.
     */
    fun handleBooked(orderId: Int) {
        // Clears the previous mark-paid state before a new call, so an old result is not taken for
        // this one.
        loginWebSocketService.resetMarkPaidState()
        if (pendingBons.isEmpty() && pendingWallet == null) {
            loginWebSocketService.markOrderPaid(
                orderId = orderId, eventId = eventId, tableId = orderTableId,
                paymentMethod = pendingMethod, tip = pendingTip, paymentPhotos = pendingPhotos,
                bonRedemptions = pendingBons, paymentParts = paymentParts,
            )
            if (pendingMethod == "card" && orderId > 0) {
                // Card references are reported only for positive order IDs.
                StripeTapToPayService.shared.reportCardReference(orderId)
            }
            lastBookedOrderId = orderId
            // Finishes without waiting for the answer; a later failure is still caught in
            // handleMarkPaidResult through lastBookedOrderId.
            finishBooking()
        } else {
            // Locks the cart to this order, so a later book reuses it through handleBooked instead
            // of submitting again.
            if (orderId > 0) rebookOrderId = orderId
            // When offline, only an alert is shown; bonRebookPending then offers the retry.
            if (orderId > 0 && loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected) {
                Haptics.warning()
                val reason = if (pendingWallet != null)
                    "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden."
                else
                    "Keine Verbindung. Bons können nur online eingelöst werden – bitte die Verbindung prüfen und erneut abschliessen, oder die Bons entfernen."
                bookingAlert = "$reason\n\nDie Bestellung ist angelegt. Sobald die Verbindung steht, «Buchung wiederholen» antippen."
            } else {
                // From here on, handleMarkPaidResult decides whether to finish.
                awaitingMarkPaid = true
                loginWebSocketService.markOrderPaid(
                    orderId = orderId, eventId = eventId, tableId = orderTableId,
                    paymentMethod = pendingMethod, tip = pendingTip, paymentPhotos = pendingPhotos, bonRedemptions = pendingBons,
                    walletRedemptions = pendingWallet?.let { listOf(it) }.orEmpty(), paymentParts = paymentParts,
                )
                if (pendingMethod == "card" && orderId > 0) {
                    StripeTapToPayService.shared.reportCardReference(orderId)
                }
                lastBookedOrderId = orderId
            }
        }
    }

    /**
     * Acts only at the cash desk, and only when the last pickup check was unavailable with a
     * PICKUP_NUMBER_ code; other failures are not handled here.
     */
    fun handleBookingFailed(message: String) {
        if (station == BarStation.kasse && loginWebSocketService.pickupCheck?.available == false &&
            loginWebSocketService.pickupCheck?.code?.startsWith("PICKUP_NUMBER_") == true
        ) {
            pickupVerified = false
            pickupMessage = loginWebSocketService.pickupCheck?.message
            // The payment stays recorded; rebookAfterPickupReject books again once a new number is
            // verified.
            pickupRebookPending = true
            pickupAlert =
                "${loginWebSocketService.pickupCheck?.message ?: message}\n\nDie Zahlung ist bereits erfasst. Bitte eine andere Zettelnummer eingeben und die Bestellung damit buchen."
        }
    }

    /**
     * Clears booking and payment state after success. The receipt offer for the order just booked
     * is kept.
     */
    fun finishBooking() {
        pendingMethod = null
        pendingTip = 0.0
        pendingPhotos = emptyList()
        ageConfirmedForCart = null
        pendingBons = emptyList()
        bonQuote = null
        rebookOrderId = 0
        pendingWallet = null
        walletQuote = null
        walletStepAmount = 0.0
        walletCollected = 0.0
        // Built before resetPickupState clears pickupNumber, giving for example "Nr. 42 gebucht".
        bookedLabel = if (station == BarStation.kasse && pickupNumber != null) "Nr. $pickupNumber gebucht" else "Gebucht"
        Haptics.success()
        cart = emptyList()
        justBooked = true
        // receiptOrderId reads lastBookedOrderId first, so the offer points to the order just
        // booked.
        if (receiptOrderId > 0) {
            receiptOnTerminal = false
            receiptError = null
            receiptOfferOrderId = receiptOrderId
        }
        // Also resets collected, split, per-item and wallet data, and with it rebookOrderId.
        resetPayState()
        resetPickupState(release = false) // Warenkorb ist bezahlt → Reservierung erledigt
        scope.launch {
            // The confirmation stays visible for 1.4 s.
            delay(1400)
            justBooked = false
        }
    }

    /**
     * Consumes the service's itemNotAllowed signal, removes the blocked item's lines through
     * removeCartLines, and restarts payment.
     */
    fun handleItemNotAllowed(): Boolean {
        // Nicht erlaubte Positionen automatisch aus dem Warenkorb entfernen;
        // die Zahlung beginnt danach von vorn.
        val blocked = loginWebSocketService.itemNotAllowed ?: return false
        // Cleared before use, so the same signal is never handled twice.
        loginWebSocketService.itemNotAllowed = null
        val remaining = removeCartLines(cart, blocked.itemId, loginWebSocketService.menuData)
        // If nothing was removed, there is nothing to do and it returns false.
        if (remaining.size >= cart.size) return false
        Haptics.warning()
        // Read before resetPayState clears collected, tips, bons and wallet.
        val alreadyCollected = collected > 0.001 || accumTip > 0.001 ||
            pendingBons.isNotEmpty() || pendingWallet != null
        cart = remaining
        activeSwipeLineId = null
        resetPayState()
        val base = itemNotAllowedText(blocked)
        itemNotAllowedMessage = if (alreadyCollected)
            "$base\n\nBereits kassierte Beträge bitte mit dem neuen Total abgleichen – die Zahlung beginnt von vorn."
        else base
        return true
    }

    /**
     * Ignores results outside the cash desk or for another number; for example, an answer for 41
     * is dropped after the user switched to 42.
     */
    fun applyPickupCheck(check: PickupCheckResult?) {
        if (station != BarStation.kasse || check == null || check.number != pickupNumber) return
        pickupChecking = false
        pickupVerified = check.available
        pickupMessage = if (check.available) null else check.message
        if (check.available) {
            Haptics.success()
            // A free number closes the entry.
            showPickupEntry = false
            return
        }
        Haptics.warning()
        // Rejections with the two known codes are mirrored into slipNumberStatus with a reason;
        // any other code sets it to null.
        loginWebSocketService.slipNumberStatus = when (check.code) {
            "PICKUP_NUMBER_IN_USE" -> SlipNumberStatus(
                number = check.number,
                available = false,
                reason = "in_use",
                message = check.message
            )
            "PICKUP_NUMBER_OUT_OF_RANGE" -> SlipNumberStatus(
                number = check.number,
                available = false,
                reason = "out_of_range",
                message = check.message
            )
            else -> null
        }
    }

    /**
     * Handles the answer to markOrderPaid. While awaiting a bon or wallet booking, success
     * finishes and failure picks a recovery by code. Otherwise it reports a failed direct booking,
     * or finishes a rebook whose summary names the same order.
     */
    fun handleMarkPaidResult(state: MarkPaidState) {
        if (awaitingMarkPaid) {
            when (state) {
                is MarkPaidState.Succeeded -> {
                    awaitingMarkPaid = false
                    loginWebSocketService.resetMarkPaidState()
                    finishBooking()
                }
                is MarkPaidState.Failed -> {
                    awaitingMarkPaid = false
                    // A missing code becomes empty, so the startsWith checks below are false.
                    val code = loginWebSocketService.markPaidFailureCode.orEmpty()
                    // Read before the reset clears it.
                    val walletFailure = loginWebSocketService.markPaidWalletFailure
                    loginWebSocketService.resetMarkPaidState()
                    // ALREADY_PAID counts as success.
                    if (code == "ALREADY_PAID") finishBooking()
                    else if (pendingWallet != null && (
                            code.startsWith("WALLET_") || walletFailure != null
                        )) {
                        // Wallet failure: the wallet is removed, the order stays locked, and the
                        // rest has to be paid another way.
                        val relevantWallet = walletFailure
                        val walletAmount = pendingWallet?.amount ?: 0.0
                        // removeBarWallet changes collected, so due is computed afterwards.
                        removeBarWallet()
                        val due = (total - collected).coerceAtLeast(0.0)
                        bookingAlert = "${walletFailureText(state.message, relevantWallet)}\n\n" +
                            "Die Wertkarte wurde entfernt und nicht belastet (${fmt2(walletAmount)} CHF). " +
                            "Der Warenkorb bleibt – bitte den offenen Betrag von ${fmt2(due)} CHF mit einer anderen Zahlart " +
                            "(oder einer anderen Wertkarte) kassieren; die Bestellung wird dann nachgebucht. " +
                            "Die Positionen können nicht mehr geändert werden."
                    } else if (pendingWallet != null && !code.startsWith("BON_")) {
                        // Any other failure with a wallet keeps everything in place for «Buchung
                        // wiederholen».
                        bookingAlert = "${state.message}\n\nDie Bestellung ist angelegt, Warenkorb und Wertkarte bleiben – " +
                            "«Buchung wiederholen» schickt die Zahlung erneut."
                    } else {
                        // Remaining case: the bons are dropped and their value leaves collected;
                        // cash already taken beside them is mentioned.
                        removeBarBons()
                        val due = (total - collected).coerceAtLeast(0.0)
                        var msg = "${state.message}\n\nDie Bons wurden entfernt. Der Warenkorb bleibt – bitte den offenen Betrag von " +
                            "${fmt2(due)} CHF kassieren (oder einen anderen Bon anrechnen); die Bestellung wird dann nachgebucht."
                        if (bonRestCollected > 0.001) {
                            msg += " Bereits kassiert: ${fmt2(bonRestCollected)} CHF."
                        }
                        bookingAlert = "$msg Die Positionen können nicht mehr geändert werden."
                    }
                }
                else -> {}
            }
        } else if (state is MarkPaidState.Failed && lastBookedOrderId > 0) {
            // Clears the ID so the alert for this order appears only once.
            val orderId = lastBookedOrderId
            lastBookedOrderId = 0
            loginWebSocketService.resetMarkPaidState()
            bookingAlert = "Bezahlung nicht gespeichert: ${state.message}\n\n" +
                "Bestellung #$orderId ist weiterhin offen – bitte in den Bestellungen abschliessen."
        } else if (state is MarkPaidState.Succeeded) {
            lastBookedOrderId = 0
            // Success outside the waiting state finishes a pending rebook only if the service's
            // bon or wallet summary names that order.
            if (rebookOrderId > 0 &&
                ((pendingBons.isNotEmpty() && loginWebSocketService.lastMarkPaidBonSummary?.orderId == rebookOrderId) ||
                    (pendingWallet != null && loginWebSocketService.lastMarkPaidWalletSummary?.orderId == rebookOrderId))) {
                loginWebSocketService.resetMarkPaidState()
                finishBooking()
            }
        }
    }

    /**
     * Adds the bon value to collected and books once at most 0.005 is left. Example: total 20 with
     * bons worth 20 books with method bon.
     */
    fun applyBarBons(drafts: List<BonRedemptionDraft>, quote: BonQuote) {
        pendingBons = drafts
        bonQuote = quote
        collected += quote.bonAmount
        if (total - collected <= 0.005) {
            // Mit Bar-Rest als gemischte Zahlung buchen, sonst nur als Bons.
            val method = if (bonRestCollected > 0.001) pendingMethod ?: "cash" else "bon"
            // With a cash rest taken earlier, the booking uses that money method and its photos; a
            // pure bon booking sends no photos.
            book(method, accumTip, if (bonRestCollected > 0.001) pendingPhotos else emptyList())
        }
    }

    /**
     * Does nothing unless a mark-paid answer is awaited.
     */
    fun giveUpWaitingForMarkPaid(message: String) {
        if (!awaitingMarkPaid) return
        awaitingMarkPaid = false
        loginWebSocketService.resetMarkPaidState()
        Haptics.warning()
        bookingAlert =
            "$message\n\nDie Bestellung ist angelegt, Warenkorb und Bons bleiben – «Buchung wiederholen» schickt die Zahlung erneut."
    }

    /**
     * Runs only while bonRebookPending; without a recorded method it falls back to wallet or bon.
     */
    fun retryBonBooking() {
        if (!bonRebookPending) return
        book(pendingMethod ?: if (pendingWallet != null) "wallet" else "bon", pendingTip, pendingPhotos)
    }

    /**
     * No remove action is offered while a mark-paid answer is awaited.
     */
    val barBonsRemoveAction: (() -> Unit)? get() = if (awaitingMarkPaid) null else ({ removeBarBons() })

    /**
     * Lines with a positive item price, as input for bon payment.
     */
    val barBonLines: List<BonPaymentLine>
        get() = cart.filter { it.item.price > 0.0001 }.map {
            BonPaymentLine(it.id, it.item.id, it.displayTitle, it.quantity, it.item.price)
        }

    /**
     * The same line shape for wallet payment, filtered by unitCharge.
     */
    val barWalletLines: List<BonPaymentLine>
        get() = cart.filter { it.unitCharge > 0.0001 }.map {
            BonPaymentLine(it.id, it.item.id, it.displayTitle, it.quantity, it.item.price)
        }

    // MARK: - Warenkorb

    fun handleTap(item: MenuItemModel, pageId: Int? = null) {
        // A locked cart explains itself and stops.
        if (cartLockedByRebook) { showCartLockedHint(); return }
        // A sold-out item only vibrates; at a stand it also opens the sold-out report for that
        // item and page.
        if (item.isEffectivelySoldOut) {
            Haptics.warning()
            if (station == BarStation.stand) soldOutTarget = SoldOutItemTarget(item, pageId)
            return
        }
        // Items with variants open the variant picker instead of being added.
        if (item.hasVariants) {
            variantParent = item
        } else {
            addToCart(item, parent = null)
        }
    }

    /**
     * Adds one piece and merges it into a line with the same item ID, parent name and item name;
     * the match ignores notes.
     */
    fun addToCart(item: MenuItemModel, parent: MenuItemModel?) {
        if (cartLockedByRebook) { showCartLockedHint(); return }
        // Nicht mehr als die verfügbare Stückzahl in den Warenkorb aufnehmen.
        if (item.isSoldOut || !CartStockGuard.canAddOne(item.itemId, cart, loginWebSocketService)) return
        // Vibrates only after the stock check has passed.
        Haptics.medium()
        val same = cart.indexOfFirst {
            it.item.itemId == item.itemId && it.parentName == parent?.displayName && it.item.name == item.name
        }
        if (same >= 0) {
            val updated = cart.toMutableList()
            updated[same] = updated[same].copy(quantity = updated[same].quantity + 1)
            cart = updated
            // The touched line becomes the swipe-active one.
            activeSwipeLineId = updated[same].id
        } else {
            val line = CartLine(item, parent?.displayName, parent = parent, quantity = 1)
            cart = cart + line
            activeSwipeLineId = line.id
        }
    }

    /**
     * Same as addToCart, but for a combination built from several variants; a null combo or
     * missing stock stops without feedback.
     */
    fun addMultiVariant(variants: List<MenuItemModel>, parent: MenuItemModel) {
        if (cartLockedByRebook) { showCartLockedHint(); return }
        val combo = makeMultiVariantCombo(variants) ?: return
        if (!CartStockGuard.canAddOne(combo.itemId, cart, loginWebSocketService)) return
        Haptics.medium()
        val same = cart.indexOfFirst {
            it.item.itemId == combo.itemId && it.parentName == parent.displayName && it.item.name == combo.name
        }
        if (same >= 0) {
            val updated = cart.toMutableList()
            updated[same] = updated[same].copy(quantity = updated[same].quantity + 1)
            cart = updated
            activeSwipeLineId = updated[same].id
        } else {
            val line = CartLine(combo, parent.displayName, parent = parent, quantity = 1)
            cart = cart + line
            activeSwipeLineId = line.id
        }
    }

    /**
     * Adds one piece to a line; stock is checked only for lines without an orderItemId.
     */
    fun increment(line: CartLine) {
        if (cartLockedByRebook) { showCartLockedHint(); return }
        val index = cart.indexOfFirst { it.id == line.id }
        if (index < 0) return
        // Bestand nur für Positionen ohne orderItemId prüfen.
        if (cart[index].orderItemId == null &&
            !CartStockGuard.canAddOne(cart[index].item.itemId, cart, loginWebSocketService)
        ) return
        Haptics.medium()
        val updated = cart.toMutableList()
        updated[index] = updated[index].copy(quantity = updated[index].quantity + 1)
        cart = updated
        activeSwipeLineId = updated[index].id
    }

    /**
     * Removes one piece; at quantity 1 the line goes away and the swipe selection is cleared if it
     * was this line.
     */
    fun decrement(line: CartLine) {
        if (cartLockedByRebook) { showCartLockedHint(); return }
        val index = cart.indexOfFirst { it.id == line.id }
        if (index < 0) return
        Haptics.light()
        if (cart[index].quantity > 1) {
            val updated = cart.toMutableList()
            updated[index] = updated[index].copy(quantity = updated[index].quantity - 1)
            cart = updated
        } else {
            cart = cart.toMutableList().also { it.removeAt(index) }
            if (activeSwipeLineId == line.id) activeSwipeLineId = null
        }
    }

    /**
     * Removes the line whatever its quantity; unknown IDs are ignored.
     */
    fun removeCompletely(line: CartLine) {
        if (cartLockedByRebook) { showCartLockedHint(); return }
        val index = cart.indexOfFirst { it.id == line.id }
        if (index >= 0) {
            cart = cart.toMutableList().also { it.removeAt(index) }
            if (activeSwipeLineId == line.id) activeSwipeLineId = null
        }
    }

    /** Warenkorb-Details änderbar, solange noch nichts kassiert ist
     *  – inkl. Bons und Wertkarte. */
    val lineDetailsEditable: Boolean
        get() = !cartLockedByRebook && splitPaid == 0 && collected < 0.005 && paidLineQty.isEmpty() &&
            pendingBons.isEmpty() && pendingWallet == null

    /** Öffnet das Detail-Fenster – gesperrt gibt es nur eine Warn-Haptik. */
    fun openLineDetail(line: CartLine) {
        // Bereits angelegte Bestellung: Positionen gesperrt.
        if (cartLockedByRebook) { showCartLockedHint(); return }
        // Checked after the lock; a failed check only vibrates.
        if (!lineDetailsEditable) {
            Haptics.warning()
            return
        }
        Haptics.light()
        editingCartLineId = line.id
    }

    /** Wendet Mengen-/Notizänderung an.
     *  [count] wird auf 1...line.quantity geklemmt. count == line.quantity ⇒ nur Notiz-Update. */
    fun applyNotes(line: CartLine, count: Int, notes: String) {
        // Changes the notes of some or all pieces of a line, splitting and merging lines as
        // needed.
        if (!lineDetailsEditable) return
        var idx = cart.indexOfFirst { it.id == line.id }
        if (idx < 0) return
        val newNotes = notes.trim()
        // take is clamped to 1 up to the quantity. Example: count 0 becomes 1, and count 9 on a
        // line of 3 becomes 3.
        val take = kotlin.math.max(1, kotlin.math.min(count, cart[idx].quantity))
        // Notiz unverändert → nichts zusammenführen.
        if (newNotes == cart[idx].notes) {
            // Unchanged notes mean no edit; the line is only selected.
            activeSwipeLineId = cart[idx].id
            return
        }
        // Covering the whole line, the notes are replaced in place.
        if (take >= cart[idx].quantity) {
            // Keine Aufteilung nötig → Attribute direkt auf der Zeile ersetzen.
            val updated = cart.toMutableList()
            updated[idx] = updated[idx].copy(notes = newNotes)
            cart = updated
            activeSwipeLineId = updated[idx].id
            return
        }

        // Teilmenge: gewählte Anzahl wegnehmen, Rest bleibt mit alten Attributen.
        val src = cart.toMutableList()
        val item = src[idx].item
        val parentName = src[idx].parentName
        val parent = src[idx].parent
        // The rest keeps the old notes; for example, taking 2 of 5 pieces leaves 3 here.
        src[idx] = src[idx].copy(quantity = src[idx].quantity - take)
        // Kandidat zum Zusammenführen = existierende Zeile mit GENAU den neuen Attributen.
        val mergeIdx = src.indexOfFirst { it.id != line.id && it.item.itemId == item.itemId && it.item.name == item.name && it.parentName == parentName && it.notes == newNotes }
        // A line with the same item, name, parent and the new notes takes the moved pieces;
        // otherwise a new line is appended.
        if (mergeIdx >= 0) {
            src[mergeIdx] = src[mergeIdx].copy(quantity = src[mergeIdx].quantity + take)
            activeSwipeLineId = src[mergeIdx].id
        } else {
            val fresh = CartLine(item, parentName, parent = parent, quantity = take, notes = newNotes)
            src.add(fresh)
            activeSwipeLineId = fresh.id
        }
        cart = src
    }

    /** Ändert Sorten-Kombination und Notiz für [count] Stück einer Position;
     *  eine Zeile mit gleicher Kombination und Notiz wird zusammengeführt. */
    fun applyVariantCombo(line: CartLine, count: Int, variants: List<MenuItemModel>, notes: String) {
        // Like applyNotes, but it can also change the variant combination; a source line that
        // drops to 0 is removed.
        if (!lineDetailsEditable) return
        val idx = cart.indexOfFirst { it.id == line.id }
        if (idx < 0) return
        val combo = makeMultiVariantCombo(variants) ?: return
        val newNotes = notes.trim()
        // Same combination and notes: the line is only selected.
        if (combo.itemId == cart[idx].item.itemId &&
            combo.name == cart[idx].item.name && newNotes == cart[idx].notes) {
            activeSwipeLineId = cart[idx].id
            return
        }
        val take = kotlin.math.max(1, kotlin.math.min(count, cart[idx].quantity))
        Haptics.light()
        val src = cart.toMutableList()
        val parentName = src[idx].parentName
        val parent = src[idx].parent
        src[idx] = src[idx].copy(quantity = src[idx].quantity - take)
        // Removed before searching for a merge target, so the emptied line can never be chosen.
        if (src[idx].quantity <= 0) src.removeAt(idx)
        // The target must match the combination, the parent name and the new notes.
        val mergeIdx = src.indexOfFirst { it.item.itemId == combo.itemId && it.item.name == combo.name && it.parentName == parentName && it.notes == newNotes }
        if (mergeIdx >= 0) {
            src[mergeIdx] = src[mergeIdx].copy(quantity = src[mergeIdx].quantity + take)
            activeSwipeLineId = src[mergeIdx].id
        } else {
            val nl = CartLine(combo, parentName, parent = parent, quantity = take, notes = newNotes)
            src.add(nl)
            activeSwipeLineId = nl.id
        }
        cart = src
    }

    /**
     * Sets a line to an exact quantity clamped to 0 to 99; 0 removes the line.
     */
    fun setQuantity(lineId: UUID, to: Int) {
        if (cartLockedByRebook) { showCartLockedHint(); return }
        val idx = cart.indexOfFirst { it.id == lineId }
        if (idx >= 0) {
            var target = to.coerceIn(0, 99)
            if (target > 0) {
                // Zielmenge auf den verfügbaren Bestand begrenzen.
                val max = CartStockGuard.maxQuantity(cart[idx], cart, loginWebSocketService)
                // Above the stock maximum, the target drops to that maximum but never below 1,
                // with a warning. Example: requesting 10 with a maximum of 4 gives 4.
                if (max != null && target > max) {
                    Haptics.warning()
                    target = maxOf(1, max)
                }
            }
            if (target > 0) {
                val updated = cart.toMutableList()
                updated[idx] = updated[idx].copy(quantity = target)
                cart = updated
                activeSwipeLineId = lineId
            } else {
                cart = cart.toMutableList().also { it.removeAt(idx) }
                if (activeSwipeLineId == lineId) activeSwipeLineId = null
            }
        }
    }

    /**
     * Applies the drag delta relative to the total width, clamps, then snaps. Example: ratio 0.45,
     * delta 100 and width 1000 give 0.55; a delta of 200 is clamped to 0.55.
     */
    fun commitCartRatio(total: Float) {
        val delta = barResize.delta
        // Cleared before the checks, so even a zero width ends the drag.
        barResize.delta = null
        if (delta == null || total <= 0f) return
        barCartRatio = snappedSplitRatio(
            (barCartRatio + delta / total).coerceIn(barMinRatio, barMaxRatio),
            total, barCartRatio,
        )
    }

    // MARK: - Zahlarten

    fun present(m: String) {
        // Opens the sheet or terminal flow for a method; unknown methods fall back to cash.
        when (m) {
            "wallet" -> showWalletPay = true
            "bon" -> showBon = true
            "card" -> if (localCard) showLocalCard = true else startTerminalCharge("card")
            "cash" -> showCash = true
            "other" -> {
                val ss = loginWebSocketService.eventSettings
                // Photos for "other" need both the event setting and a connected terminal; the
                // slots are cleared first so old photos are not reused.
                if (ss?.wertkarteConfirmPhoto == true && relay.peerConnected) {
                    wkBeforeB64 = null; wkAfterB64 = null; wkPendingSlot = null
                    showWkFields = true
                } else {
                    showWertkarte = true
                }
            }
            "twint" -> if (localCard || !relay.peerConnected) showLocalTwint = true
                       else startTerminalCharge("twint")
            else -> showCash = true
        }
    }

    /**
     * Icon name, label and color per method; unknown methods show their own name in gray.
     */
    fun methodConfig(m: String): BarMethodConfig {
        return when (m) {
            "wallet" -> BarMethodConfig("wallet.pass", "Wertkarte Tap&Order", Color.systemTeal)
            "bon" -> BarMethodConfig("ticket.fill", "Bon / Helferbon", Color.systemOrange)
            "card" -> BarMethodConfig("wave.3.right.circle.fill", "Tap to Pay", Color.systemBlue)
            "cash" -> BarMethodConfig("banknote", "Bar", Color.systemGreen)
            "other" -> BarMethodConfig("wallet.pass", "Wertkarte", Color.systemGray)
            "twint" -> BarMethodConfig("qrcode", "Twint", Color.systemPurple)
            else -> BarMethodConfig("creditcard", m, Color.systemGray)
        }
    }

    /**
     * Text receipt for a terminal payment; any kind other than twint is labeled as card.
     */
    fun barReceiptText(kind: String, amount: Double): String {
        val lines = mutableListOf<String>()
        lines.add("Beleg – Tap & Order")
        lines.add("")
        lines.add("Bar")
        lines.add("Gesamt: ${fmtChf(amount)}")
        lines.add("Datum: ${formatDateTimeMedium(Date())}")
        lines.add(if (kind == "twint") "Bezahlt mit TWINT" else "Bezahlt mit Karte (Tap to Pay)")
        return lines.joinToString("\n")
    }

    /**
     * The queued status shows the queue text for either kind; twint only tells cancelled apart
     * from waiting for the scan.
     */
    fun cardChargeStatusText(kind: String): String {
        if (cardChargeStatus == "queued") {
            return BarRelayQueueText.waiting(cardChargeMessage)
        }
        // The cancel text falls back to a default when there is no message.
        val cancel = if (cardChargeMessage.isEmpty()) "Abgebrochen" else cardChargeMessage
        if (kind == "twint") {
            return if (cardChargeStatus == "cancelled") cancel else "Gast scannt den QR am Handy …"
        }
        return when (cardChargeStatus) {
            "collecting", "pending" -> "Zahlung am Handy – Karte anhalten …"
            "failed" -> if (cardChargeMessage.isEmpty()) "Zahlung fehlgeschlagen" else cardChargeMessage
            "cancelled" -> cancel
            else -> "…"
        }
    }

    /**
     * Starts a charge on the paired terminal for the current amountDue; it does nothing with an
     * empty cart, no terminal, or nothing due.
     */
    fun startTerminalCharge(kind: String) {
        val total = amountDue  // offener Betrag dieses Zahlschritts
        if (cart.isEmpty() || !relay.peerConnected || total <= 0.001) return
        // Amount in cents; for example, 12.50 becomes 1250.
        val cents = (total * 100).roundToInt()
        // A fresh ID for each charge; the relay callbacks match against it.
        val chargeId = UUID.randomUUID().toString()
        cardChargeId = chargeId
        cardChargeKind = kind
        cardChargeStatus = "pending"
        cardChargeMessage = ""
        cardChargeAmount = total
        // Set last, because the relay callbacks check cardChargeItem for null before comparing the
        // ID.
        cardChargeItem = BarCardCharge(chargeId, kind, total)
        // QR-Pfad nur für TWINT.
        val path = if (kind == "twint") loginWebSocketService.eventSettings?.twintQrPath ?: "" else ""
        // Referenz "bar-<Event>-<Charge-ID>", Pfad und Charge-ID ans Terminal.
        relay.sendCharge(kind, cents, "bar-$eventId-$chargeId", path, chargeId)
    }

    /**
     * A manual TWINT confirmation: the terminal is told success, the payment is registered, and
     * the charge is cleared.
     */
    fun finalizeTwintReceived() {
        relay.sendFinalize(cardChargeId, "success")
        cardChargeStatus = "success"
        registerPayment("twint", cardChargeAmount)
        cardChargeItem = null
    }

    /**
     * Cancels on the terminal and drops the local charge; no payment is registered.
     */
    fun cancelTerminalCharge() {
        relay.sendCancel(cardChargeId)
        cardChargeItem = null
    }

    /**
     * Starts a booking: records method, tip and photos, refuses bon or wallet bookings while
     * offline, reuses an existing order, or submits the cart.
     */
    fun book(method: String, tip: Double, photos: List<PaymentPhotoPayload> = emptyList()) {
        // Nothing is booked with an empty cart or an unverified cash-desk number.
        if (cart.isEmpty() || !pickupGateOpen) return
        // Used to book a wallet order under the money method when money was also collected; for
        // example, wallet 5 plus cash 15 books as cash.
        val lastMoney = lastMoneyMethod
        // Wertkarte mit zusätzlichem Bar-/Kartenanteil → die Geld-Zahlart buchen.
        pendingMethod = if (method == "wallet" && cashCollected > 0.004 && lastMoney != null) lastMoney else method
        pendingTip = tip
        pendingPhotos = photos
        // Bons and wallets need a connection; the state is kept so retryBonBooking can run later.
        if (pendingBons.isNotEmpty() &&
            loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected
        ) {
            Haptics.warning()
            bookingAlert = "Keine Verbindung. Bons können nur online eingelöst werden – bitte die Verbindung prüfen und erneut abschliessen, oder die Bons entfernen.\n\nWarenkorb und Bons bleiben – sobald die Verbindung steht, «Buchung wiederholen» antippen."
            return
        }
        if (pendingWallet != null &&
            loginWebSocketService.connectionState != LoginWebSocketService.ConnectionState.Connected
        ) {
            Haptics.warning()
            bookingAlert = "Keine Verbindung. Wertkarten können nur online gelesen, aufgeladen und eingelöst werden.\n\nWarenkorb und Wertkarte bleiben – sobald die Verbindung steht, «Buchung wiederholen» antippen."
            return
        }
        // An order created earlier is reused, and handleBooked then only marks it paid.
        if (rebookOrderId > 0) {
            handleBooked(rebookOrderId)
            return
        }
        // One payload per line; notes are sent only when non-empty, and the display name only for
        // lines with a parent.
        val items = cart.map { line ->
            OrderItemPayload(
                line.item.id,
                line.quantity,
                if (line.notes.isEmpty()) null else line.notes,
                if (line.parentName != null) line.item.displayName else null,
                line.item.price,
            )
        }
        // Marks the wait for the order ID, then clears the old submit state before submitting.
        awaitingOrderId = true
        loginWebSocketService.resetOrderSubmitState()
        loginWebSocketService.submitOrder(
            eventId,
            loginWebSocketService.activeUser?.employeeId,
            orderTableId,
            total,
            items,
            null,
            station == BarStation.kasse || station == BarStation.stand,
            if (station == BarStation.kasse) pickupToken else null,
            ageConfirmedForCart,
        )
    }

    /**
     * Repeats the booking after a rejected slip number, but only with a recorded method and a
     * newly verified number.
     */
    fun rebookAfterPickupReject() {
        val method = pendingMethod ?: return
        if (!pickupVerified) return
        pickupRebookPending = false
        book(method, pendingTip, pendingPhotos)
    }

    /**
     * Cancels every coroutine on scope, including the hint, confirmation and receipt timers;
     * launches on the scope after this no longer run.
     */
    fun close() {
        scope.cancel()
    }

}
