/*
 * Runs a phone as the shared card terminal for up to five bar stations that reach it through a
 * relay socket. start() checks the device, registers every relay callback and then connects;
 * nothing is served until the user accepts the pairing, which sets `confirmed`. Each charge or
 * scan request goes through enqueueOrRun, which either runs it at once or appends it to `queue`.
 * Every operation ends in finishVorgang, which either frees the terminal directly or runs a
 * cooldown countdown before startNextIfAny takes the next waiting request. Timers for cooldown,
 * dimming, receipts and hints are coroutines in `scope` on the main dispatcher, and dispose
 * cancels them all.
 */
package ch.dranera.taporder

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ch.dranera.taporder.core.DeviceIdiom
import ch.dranera.taporder.core.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * `pairing` is this terminal's own pairing with its main station, `activity` may be null (then
 * brightness changes do nothing), and `onClose` is called whenever the terminal should be torn
 * down.
 */
class CardTerminalViewState(
    val pairing: BarTerminalPairing,
    val relay: BarRelaySocket,
    val context: Context,
    val activity: Activity?,
    val onClose: () -> Unit,
) {

    /**
     * SupervisorJob keeps one failing timer from cancelling the others; Main.immediate makes the
     * Compose state writes inside the jobs run on the main thread. dispose() cancels this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Tap-to-Pay-Verbraucher bleiben unter den 5 Stationen ein GETEILTES
    // Gerät: solange einer abkassiert, nimmt dieses Handy keine andere an.
    // `multiActive` = Mehrstationen-Betrieb, in dem Verbraucher-Anfragen per
    // Station warten dürfen, statt abgewiesen zu werden.

    sealed class QueuedKind {
        // A `kind` of "twint" shows `qr` and waits for the station; any other kind is charged by
        // card with `reference`. `amountCents` is in cents.
        data class Charge(val kind: String, val amountCents: Int, val reference: String, val qr: String) : QueuedKind()
        object Scan : QueuedKind()
    }

    /**
     * `id` is the charge or scan id and `pairing` the requesting station; the two together
     * identify an entry when cancelling.
     */
    data class QueuedRequest(val id: String, val pairing: String, val kind: QueuedKind)

    // MARK: - Observable state
    var activeChargeAmount by mutableStateOf<Double?>(null)
    /**
     * Empty when no charge runs; the card callback compares against it to tell whether its charge
     * is still the current one.
     */
    var activeChargeId by mutableStateOf("")
    /**
     * Station whose operation is running; it stays set through the cooldown and names the busy
     * station in queue messages.
     */
    var activePairing by mutableStateOf<String?>(null)
    /**
     * Non-null while a TWINT QR is shown and the station has not yet finalized or cancelled.
     */
    var twintQR by mutableStateOf<String?>(null)
    var receiptURL by mutableStateOf<String?>(null)
    /**
     * Set by a station's capture request together with capturePairing, the station that should
     * receive the photo.
     */
    var captureSlot by mutableStateOf<String?>(null)
    var capturePairing by mutableStateOf<String?>(null)
    var isBusy by mutableStateOf(false)
    /**
     * Non-null while a scan is pending; this alone keeps the terminal busy, because startScan does
     * not set isBusy.
     */
    var scanRequestId by mutableStateOf<String?>(null)
    var scanHint by mutableStateOf<String?>(null)
    /**
     * FIFO of waiting requests, always replaced by a new list so Compose sees the change.
     */
    var queue by mutableStateOf<List<QueuedRequest>>(emptyList())
    var cooldownRemaining by mutableStateOf(0)
    var showLinkScanner by mutableStateOf(false)
    var linkHint by mutableStateOf<String?>(null)
    var linkError by mutableStateOf<String?>(null)
    /**
     * Stations that have already been sent this device's capability info, so each is reported only
     * once while it stays present.
     */
    var reportedPairings by mutableStateOf<Set<String>>(emptySet())
    /**
     * When true, disconnectSelf does nothing.
     */
    var lockDisconnect by mutableStateOf(false)
    var showDisconnectConfirm by mutableStateOf(false)
    var lockHintVisible by mutableStateOf(false)
    var appliedTheme by mutableStateOf<TerminalColorScheme?>(null)
    /**
     * -1.0 means the station has not set a brightness yet; wake() only restores a value of 0 or
     * more.
     */
    var termBrightness by mutableStateOf(-1.0)
    /**
     * Zero or less turns auto-dimming off.
     */
    var autoDimSeconds by mutableStateOf(30)
    var isDimmed by mutableStateOf(false)
    var everConnected by mutableStateOf(false)
    var confirmEventName by mutableStateOf<String?>(null)
    /**
     * Token from registration, kept until the user accepts or declines.
     */
    var confirmToken by mutableStateOf("")
    var confirmed by mutableStateOf(false)
    var registerError by mutableStateOf<String?>(null)

    // MARK: - Lifecycle/Robustheit
    // - cooldownTask: Pause nach einem Vorgang bei Mehrstationen-Betrieb oder
    //   Warteliste, bevor die nächste Anfrage startet.
    // - dimTask: Abdunkeln nach Inaktivität; wake() startet die Frist neu.
    // - receiptTimeout: Beleg-QR nach drei Minuten wieder ausblenden.
    var cooldownTask: Job? = null
    var dimTask: Job? = null
    var receiptTimeout: Job? = null

    /**
     * Also counts the cooldown and the open link scanner, so no queued request starts during
     * either.
     */
    val terminalBusy: Boolean
        get() = isBusy || activeChargeAmount != null || twintQR != null ||
            scanRequestId != null || cooldownRemaining > 0 || showLinkScanner

    /**
     * Only a real charge, QR or scan; unlike terminalBusy it ignores cooldown, so the link scanner
     * may open during a cooldown.
     */
    val vorgangLaeuft: Boolean
        get() = isBusy || activeChargeAmount != null || twintQR != null || scanRequestId != null

    val multiActive: Boolean
        get() = relay.multiEnabled || relay.linkedStations.isNotEmpty()

    val activeStationName: String
        get() = stationName(activePairing)

    /**
     * Linked stations are looked up first (falling back to "Station" if unnamed); the own pairing
     * gets the main station name or "Hauptstation"; any other id gives "Station", and null or
     * empty gives "".
     */
    fun stationName(p: String?): String {
        if (p.isNullOrEmpty()) return ""
        relay.linkedStations.find { it.pairing == p }?.let { c ->
            return c.name.ifEmpty { "Station" }
        }
        return if (p == pairing.pairing) relay.mainStationName.ifEmpty { "Hauptstation" } else "Station"
    }

    /**
     * Each call cancels the pending dim and starts a fresh one; the delay is taken at scheduling
     * time, e.g. 30 s → 30000 ms.
     */
    fun scheduleDim() {
        dimTask?.cancel()
        if (autoDimSeconds <= 0) return
        val secs = autoDimSeconds
        dimTask = scope.launch {
            delay(secs * 1000L)
            // State may have changed during the wait, so the settings and any running charge, scan
            // or cooldown are checked again before dimming.
            if (!isActive || autoDimSeconds <= 0 || isBusy || scanRequestId != null || cooldownRemaining != 0) return@launch
            isDimmed = true
            setScreenBrightness(activity, 0.0)
        }
    }

    /**
     * Brightness is restored only if the station set one, and the dim timer always restarts, so
     * every interaction resets the countdown.
     */
    fun wake() {
        if (isDimmed) {
            isDimmed = false
            if (termBrightness >= 0.0) setScreenBrightness(activity, termBrightness)
        }
        scheduleDim()
    }

    /**
     * Clears the cooldown and the waiting list, sends the disconnect, then stops the relay and
     * closes 300 ms later.
     */
    fun disconnectSelf() {
        if (lockDisconnect) return
        Haptics.warning()
        cooldownTask?.cancel()
        cooldownTask = null
        queue = emptyList()
        relay.sendDisconnect()
        scope.launch {
            delay(300)
            relay.stop()
            onClose()
        }
    }

    // MARK: - Pairing confirmation
    fun acceptPairing() {
        // An empty token is treated like a decline.
        if (confirmToken.isEmpty()) { declinePairing(); return }
        confirmed = true
        // The token goes to the shared context before the payment service is configured and
        // prewarmed.
        TapToPayContext.shared.token = confirmToken
        confirmToken = ""
        confirmEventName = null
        StripeTapToPayService.shared.configureTerminalIfNeeded()
        StripeTapToPayService.shared.prewarmConnectionIfNeeded()
        // Capability goes to the main station and to each linked station not yet reported,
        // recording each one so stationsChanged does not report it again.
        reportCapability(pairing.pairing)
        reportedPairings = reportedPairings + pairing.pairing
        relay.linkedStations.map { it.pairing }.filter { it !in reportedPairings }.forEach { station ->
            reportCapability(station)
            reportedPairings = reportedPairings + station
        }
    }

    /**
     * Declining stops the relay and closes the terminal.
     */
    fun declinePairing() {
        confirmToken = ""
        confirmEventName = null
        relay.stop()
        onClose()
    }

    // MARK: - Capability & Messaging
    fun reportCapability(target: String) {
        // Card and keyboard are sent as available here; rejectMissingTapToPay sends both as false
        // with a reason.
        val tapReady = TapToPayDeviceSupport.getStatus().isSupported
        relay.sendTerminalInfo(tapReady, currentDeviceName(context), terminalCard = true, terminalKeyboard = true, toPairing = target)
    }

    fun replyChargeResult(target: String, chargeId: String, status: String, message: String, paymentIntentId: String?) {
        relay.sendChargeResult(chargeId, status, message, paymentIntentId = paymentIntentId, toPairing = target)
    }

    fun replyScanResult(target: String, scanId: String, code: String?, error: String? = null) {
        relay.sendScanResult(scanId, code, error, toPairing = target)
    }

    fun replyScanCancel(target: String, scanId: String) {
        relay.sendScanCancel(scanId, toPairing = target)
    }

    fun replyCapturePhoto(target: String, slot: String, base64: String) {
        relay.sendCapturePhoto(slot, base64, toPairing = target)
    }

    // MARK: - Queue
    fun enqueueOrRun(req: QueuedRequest) {
        // Requests arriving before confirmation are dropped without reply.
        if (!confirmed) return
        // An id already waiting is ignored; only the queue is checked, not the running operation.
        if (queue.any { it.id == req.id }) return
        if (!terminalBusy) { run(req); return }
        // Besetzt. Mit mehreren Stationen (Mehrfachbetrieb oder gekoppelte
        // Stationen) wartet die Anfrage in der Warteliste; sonst wird ein
        // Scan abgewiesen.
        if (multiActive) {
            // The station is told its position equals the new queue length, e.g. two already
            // waiting → position 3.
            queue = queue + req
            sendQueueState(req.pairing, req.id, "waiting", queue.size, activeStationName)
            return
        }
        // In single-station use a busy terminal rejects a scan with a message, while a charge is
        // dropped without reply.
        if (req.kind is QueuedKind.Scan) {
            replyScanResult(req.pairing, req.id, null,
                "Das Terminal ist gerade mit einer Zahlung beschäftigt.")
        }
    }

    fun run(req: QueuedRequest) {
        when (val k = req.kind) {
            is QueuedKind.Charge -> handleCharge(req.pairing, k.kind, k.amountCents, k.reference, k.qr, req.id)
            is QueuedKind.Scan -> startScan(req.pairing, req.id)
        }
    }

    /** true, wenn der Eintrag gefunden wurde (aus der Warteliste entfernt). */
    fun removeQueued(id: String, target: String, notify: Boolean): Boolean {
        // Both id and station must match, so an equal id from another station is left alone. On
        // removal the remaining waiters are renumbered.
        val i = queue.indexOfFirst { it.id == id && it.pairing == target }
        if (i < 0) return false
        queue = queue.toMutableList().also { it.removeAt(i) }
        if (notify) sendQueueState(target, id, "cancelled", 0, "")
        notifyWaitingPositions(); return true
    }

    /** Eine Station ist weg: ihre Wartenden entfernen. */
    fun dropQueued(target: String) {
        // Removed stations are not notified; only the remaining waiters get new positions.
        if (queue.any { it.pairing == target }) {
            queue = queue.filter { it.pairing != target }
            notifyWaitingPositions()
        }
    }

    /**
     * Positions are 1-based in queue order.
     */
    fun notifyWaitingPositions() {
        queue.forEachIndexed { index, r ->
            sendQueueState(r.pairing, r.id, "waiting", index + 1, activeStationName)
        }
    }

    fun sendQueueState(target: String, id: String, state: String, position: Int, busyStation: String) {
        relay.sendQueue(target, id, state, position, busyStation)
    }

    /** Nach jedem Verbraucher-Ende (erfolgreich, abgebrochen oder abgewiesen):
     *  die Pause rückwärts; danach beginnt die nächste Anfrage. */
    fun finishVorgang() {
        // Only charge state is cleared here; callers clear twintQR or scanRequestId themselves
        // before calling.
        activeChargeAmount = null
        activeChargeId = ""
        isBusy = false
        // With one station and nothing waiting there is no cooldown; the terminal is freed at
        // once.
        if (!multiActive && queue.isEmpty()) {
            // Einplatz-Betrieb ohne Warteliste: kein Cooldown.
            activePairing = null
            startNextIfAny()
            scheduleDim()
            return
        }
        startCooldown()
    }

    /**
     * COOLDOWN_SECONDS = 5 gives five one-second ticks; while the count is above zero terminalBusy
     * holds, new requests queue, and scheduleDim's check prevents dimming.
     */
    fun startCooldown() {
        cooldownTask?.cancel()
        cooldownRemaining = COOLDOWN_SECONDS
        wake()
        cooldownTask = scope.launch {
            while (cooldownRemaining > 0) {
                delay(1000)
                if (!isActive) return@launch
                cooldownRemaining--
            }
            // After the countdown the station is released and the next waiter starts.
            activePairing = null
            startNextIfAny()
            scheduleDim()
        }
    }

    /**
     * Removes the head, tells it "starting" with position 0, runs it, and only then renumbers the
     * rest so activeStationName already names the new station: with [A, B, C], A starts, B gets 1
     * and C gets 2.
     */
    fun startNextIfAny() {
        if (terminalBusy) return
        if (queue.isEmpty()) return
        val next = queue.first()
        queue = queue.drop(1)
        sendQueueState(next.pairing, next.id, "starting", 0, "")
        run(next)
        notifyWaitingPositions()
    }

    // MARK: - Charge handling
    fun handleCharge(target: String, kind: String, amountCents: Int, reference: String, qr: String, chargeId: String) {
        // The isBusy guard refuses a second charge while one runs; 1250 cents becomes 12.5.
        if (!confirmed) return
        if (isBusy) return
        wake()
        isBusy = true
        activePairing = target
        activeChargeId = chargeId
        val amount = amountCents / 100.0
        activeChargeAmount = amount
        // TWINT shows the QR and returns; it ends only by a finalize or cancel from the station.
        if (kind == "twint") { twintQR = qr; return }
        // The callback maps the outcome to "success", "cancelled" or "failed" (only a failure
        // carries a message) and replies to the requesting station.
        StripeTapToPayService.shared.charge(amount, "Bar", reference) { outcome ->
            val status: String
            val message: String
            when (outcome) {
                is CardPaymentOutcome.Success -> { status = "success"; message = "" }
                is CardPaymentOutcome.Cancelled -> { status = "cancelled"; message = "" }
                is CardPaymentOutcome.Failed -> { status = "failed"; message = outcome.message }
            }
            when (outcome) {
                is CardPaymentOutcome.Success -> Haptics.success()
                else -> Haptics.warning()
            }
            // The payment intent id is fetched only for a successful payment.
            val intentId = if (outcome is CardPaymentOutcome.Success) StripeTapToPayService.shared.takeLastCardPaymentIntentId() else null
            replyChargeResult(target, chargeId, status, message, intentId)
            // Lief inzwischen schon ein neuer Kassiervorgang, darf das Ende
            // des alten ihn nicht freigeben.
            if (activeChargeId == chargeId) finishVorgang()
        }
    }

    // MARK: - Wertkarten-Scan
    fun startScan(target: String, scanId: String) {
        // Only sets scanRequestId; a scan ends through handleScanned or cancelScan.
        if (!confirmed) return
        wake()
        scanHint = null
        activePairing = target
        scanRequestId = scanId
    }

    /**
     * A shown QR is just hidden; otherwise the card payment service is reset. No station is
     * notified here.
     */
    fun cancelActive() {
        if (twintQR != null) twintQR = null else StripeTapToPayService.shared.reset()
        activeChargeAmount = null
        activeChargeId = ""
        isBusy = false
    }

    fun handleScanned(raw: String) {
        // Without a pending scan the input is ignored.
        val scanId = scanRequestId ?: return
        val payload = WalletPayload.parse(raw)
        // An unreadable code keeps the scanner open with a hint.
        if (payload == null) {
            Haptics.warning(); scanHint = "Das ist keine Tap&Order-Wertkarte."
            return
        }
        Haptics.success()
        // Replies to the active station, or to the main station if none is set.
        replyScanResult(activePairing ?: pairing.pairing, scanId, payload.code)
        scanRequestId = null
        scanHint = null
        finishVorgang()
    }

    /**
     * `notify` is false when the station itself cancelled, so no cancel goes back to it.
     */
    fun cancelScan(notify: Boolean) {
        val scanId = scanRequestId ?: return
        scanRequestId = null
        scanHint = null
        if (notify) replyScanCancel(activePairing ?: pairing.pairing, scanId)
        finishVorgang()
    }

    // MARK: - Stationen koppeln
    /** Die Station öffnet oder schliesst den Koppel-Scanner. */
    fun handleLinkScan(enabled: Boolean) {
        if (!confirmed) return
        if (enabled) {
            // A repeated open request just confirms "open" again.
            if (showLinkScanner) { relay.sendLinkScanState("open"); return }
            if (vorgangLaeuft) {
                // Besetzt: der Station den Grund melden.
                relay.sendLinkScanState("failed",
                    "Das Handy ist gerade mit einem Vorgang beschäftigt. Bitte danach nochmals versuchen.")
                return
            }
            linkHint = null
            wake()
            showLinkScanner = true
            relay.sendLinkScanState("open")
        } else {
            // Closing is requested by the station, so no "cancelled" is sent back.
            if (showLinkScanner) closeLinkScanner(notify = false)
        }
    }

    /**
     * "cancelled" goes out only if the scanner was actually open. The open scanner kept
     * terminalBusy true, so waiting requests may now start.
     */
    fun closeLinkScanner(notify: Boolean = true) {
        val was = showLinkScanner
        showLinkScanner = false
        if (notify && was) relay.sendLinkScanState("cancelled")
        linkHint = null
        startNextIfAny()
    }

    /** Gescannter Kopplungscode einer weiteren Station. */
    fun handleLinkScanned(raw: String) {
        // Checks in order: parse, same event, not the main station, not already linked, capacity,
        // card capability; each failure keeps the scanner open with a hint.
        if (!showLinkScanner) return
        val parsed = BarTerminalPairing.parse(raw)
        if (parsed == null) {
            Haptics.warning()
            linkHint = if (BarTerminalPairing.looksLikePairingCode(raw))
                "Dieser Code ist kein gültiger Kopplungscode einer Station."
            else "Das ist kein Kopplungscode einer Station."
            // Scanner bleibt offen.
            return
        }
        if (parsed.event != pairing.event) {
            Haptics.warning(); linkHint = "Kopplung gehört zu einem anderen Anlass."
            return
        }
        if (parsed.pairing == pairing.pairing) {
            Haptics.warning(); linkHint = "Diese Station ist bereits mit diesem Terminal gekoppelt."
            return
        }
        if (relay.linkedStations.any { it.pairing == parsed.pairing }) {
            Haptics.warning(); linkHint = "Diese Station ist bereits mit diesem Terminal gekoppelt."
            return
        }
        // Die Hauptstation zählt mit.
        if (relay.linkedStations.size >= maxStations - 1) {
            Haptics.warning(); linkHint = "Höchstens 5 Stationen je Terminal."
            return
        }
        // Verlangt die Station Karte, muss dieses Handy Zahlungen annehmen
        // können – wie beim Anmelden.
        if (parsed.cardRequired) {
            TapToPayDeviceSupport.terminalPairingRejection()?.let { grund ->
                Haptics.warning()
                linkHint = "Dieses Handy kann nicht als Kartenterminal für den Service gekoppelt werden.\n\n$grund"
                return
            }
        }
        Haptics.success()
        closeLinkScanner(notify = false)
        // Set after closing the scanner so whichever result callback comes first reports the
        // outcome to the station by link scan state.
        linkScanAwaitingResult = true
        relay.linkStation(parsed.pairing, parsed.pairingToken)
    }

    fun unlinkStation(p: String) {
        // The main station cannot be unlinked.
        if (p == pairing.pairing) return
        relay.unlinkStation(p)
        dropQueued(p)
        // Steht ein Vorgang für genau diese Station an, wird er abgebrochen.
        if (activePairing == p && (activeChargeAmount != null || scanRequestId != null)) {
            cancelActive()
            finishVorgang()
        }
    }

    /** Eine aus dem Scanner gestartete Koppelung wartet auf ihr Ergebnis. */
    var linkScanAwaitingResult = false

    /** Neue Stationsliste: neue Stationen als Partner melden, Warteliste
     *  der verschwundenen Stationen aufräumen, eigene Meldungs-Pairings merken. */
    fun stationsChanged(pairings: List<String>) {
        // `known` is the new list plus the own pairing. Reporting happens only after confirmation;
        // the intersection forgets departed stations so they are reported again if they return.
        // Example: reported {M, A, B}, pairings [A, C] → C is reported and the set becomes {M, A,
        // C}.
        val my = pairing.pairing
        val known = (pairings + my).toSet()
        val newReported = reportedPairings.toMutableSet()
        for (station in pairings) {
            if (confirmed && newReported.add(station)) {   // neu dabei → sagen wofür das Gerät taugt
                reportCapability(station)
            }
        }
        reportedPairings = newReported.intersect(known)
        // Verschwundene Stationen: ihre Wartenden verwerfen, einen laufenden Vorgang abbrechen.
        queue.filter { it.pairing !in known }.forEach { dropQueued(it.pairing) }
        val active = activePairing
        if (active != null && active !in known && (activeChargeAmount != null || scanRequestId != null)) {
            cancelActive()
            finishVorgang()
        }
    }

    companion object {
        /**
         * Includes the main station.
         */
        const val maxStations = 5

        const val COOLDOWN_SECONDS = 5

        /** Aus „registered" abgelehnte Koppelung: an die Station melden statt Vollbild. */
        fun isLinkRejection(message: String) = message.trim() in listOf(
            "Mehrfachbetrieb an der Hauptstation nicht eingeschaltet.",
            "Höchstens 5 Stationen je Terminal.",
            "Es ist bereits ein Kartenterminal verbunden.",
            "Kopplung gehört zu einem anderen Anlass.",
        )

    }

    // MARK: - Terminal-Gerätesperre
    /** Hinweis auf die Sperre für drei Sekunden einblenden. */
    fun showLockHint() {
        // Each call starts its own 3000 ms job to hide the hint.
        Haptics.warning()
        lockHintVisible = true
        scope.launch { delay(3000); lockHintVisible = false }
    }

    // MARK: - Lifecycle
    fun start() {
        // Only phones may register; otherwise just an error is shown and nothing connects.
        if (!DeviceIdiom.isPhone(context)) {
            registerError = "Dieses Gerät kann nicht als Kartenterminal dienen – dafür braucht es ein Handy."
            return
        }
        // A pairing that requires card on a device without Tap to Pay takes the rejection path
        // instead.
        if (pairing.cardRequired) {
            val grund = TapToPayDeviceSupport.terminalPairingRejection()
            if (grund != null) {
                // Ohne Tap to Pay: der Station den Grund melden und den Fehler anzeigen.
                rejectMissingTapToPay(grund)
                return
            }
        }

        // All callbacks are registered before connect at the end. Registration is handled only
        // before confirmation: it is valid when the event is positive, matches the pairing's event
        // and brings a token; an empty name shows as the number, e.g. 42 → "#42".
        relay.setOnRegistered { event, eventName, token ->
            if (!confirmed) {
                if (event > 0 && event == pairing.event && token.isNotEmpty()) {
                    confirmToken = token
                    confirmEventName = if (eventName.isEmpty()) "#$event" else eventName
                } else {
                    relay.stop(); registerError = "Ungültiger Kopplungscode."
                }
            }
        }
        // After confirmation, a known link-rejection message only fails the link attempt and the
        // terminal keeps serving; any other failure stops the relay and shows a full error.
        relay.setOnRegisterFailed { message ->
            if (confirmed && isLinkRejection(message)) {
                // Koppelung abgelehnt (Mehrfachbetrieb aus / Maximum): nur die
                // Stationssuche scheitert. Das Terminal bleibt für seine Gäste nutzbar.
                if (linkScanAwaitingResult) {
                    linkScanAwaitingResult = false
                    relay.sendLinkScanState("failed", message)
                }
                Haptics.warning()
                linkError = message
            } else {
                relay.stop(); registerError = message.ifEmpty { "Kopplung abgelehnt." }
            }
        }
        // An empty message is sent to the station as null but shown locally with a default text.
        relay.setOnLinkFailed { _, message ->
            if (linkScanAwaitingResult) {
                linkScanAwaitingResult = false
                relay.sendLinkScanState("failed", message.ifEmpty { null })
            }
            Haptics.warning()
            linkError = message.ifEmpty { "Die Station konnte nicht gekoppelt werden." }
        }
        relay.setOnLinkScan { open -> handleLinkScan(open) }
        // Only success is reported here; failures arrive through the failure callbacks.
        relay.setOnLinkResult { _, ok, _, _ ->
            // Erfolgreiche Koppelung aus dem Scanner: der Station den Abschluss melden.
            if (ok && linkScanAwaitingResult) {
                linkScanAwaitingResult = false
                relay.sendLinkScanState("done")
            }
        }
        relay.setOnCharge { target, kind, amount, ref, qr, chargeId ->
            enqueueOrRun(QueuedRequest(chargeId, target, QueuedKind.Charge(kind, amount, ref, qr)))
        }
        // A waiting request is removed with a "cancelled" notice. Otherwise the active operation
        // is cancelled only if the station and charge id match, where no active station or an
        // empty id matches anything, and something is actually running.
        relay.setOnCancel { target, chargeId ->
            // Wartet die Anfrage noch, genügt das Entfernen aus der Warteliste.
            if (chargeId.isNotEmpty() && removeQueued(chargeId, target, true)) return@setOnCancel
            val myTarget = activePairing == null || activePairing == target
            val myCharge = chargeId.isEmpty() || chargeId == activeChargeId
            val hasActive = activeChargeAmount != null || twintQR != null || isBusy
            if (myTarget && myCharge && hasActive) { cancelActive(); finishVorgang() }
        }
        // A waiting request is removed silently; otherwise a matching finalize hides the QR and
        // ends the operation, with no check that one is running.
        relay.setOnFinalize { target, chargeId, _ ->
            if (chargeId.isNotEmpty() && removeQueued(chargeId, target, false)) return@setOnFinalize
            val myTarget = activePairing == null || activePairing == target
            val myCharge = chargeId.isEmpty() || chargeId == activeChargeId
            if (myTarget && myCharge) { twintQR = null; finishVorgang() }
        }
        // The previous timer is cancelled first, so a new receipt gets the full 180000 ms (three
        // minutes); a blank URL hides the receipt at once.
        relay.setOnReceipt { _, url ->
            receiptTimeout?.cancel()
            receiptURL = url.trim().ifEmpty { null }
            if (url.trim().isNotEmpty()) {
                // Beleg nach drei Minuten wieder ausblenden.
                wake()
                receiptTimeout = scope.launch { delay(180_000); receiptURL = null }
            }
        }
        // A disconnect that is untargeted or for the main station closes the whole terminal;
        // another station only loses its waiters.
        relay.setOnDisconnect { target ->
            if (target.isEmpty() || target == pairing.pairing) {
                onClose()
            } else {
                // Eine Station ist weg, das Terminal lebt weiter. Ihre Wartenden
                // gehören nicht mehr in die Liste.
                dropQueued(target)
            }
        }
        // The photo itself is sent later via replyCapturePhoto to capturePairing.
        relay.setOnCaptureRequest { target, slot ->
            wake()
            capturePairing = target
            captureSlot = slot
        }
        relay.setOnScanRequest { target, scanId ->
            enqueueOrRun(QueuedRequest(scanId, target, QueuedKind.Scan))
        }
        // An empty scan id cancels whatever scan is pending.
        relay.setOnScanCancelFrom { target, scanId ->
            // Ein Wartender verwirft seine Anfrage: aus der Warteliste entfernen,
            // sonst den laufenden Scan abbrechen.
            if (scanId.isNotEmpty() && removeQueued(scanId, target, true)) return@setOnScanCancelFrom
            if (scanRequestId == scanId || scanId.isEmpty()) cancelScan(notify = false)
        }
        // Only untargeted settings or those for the main station apply. While dimmed, the new
        // brightness is only stored and applied on wake; theme strings other than "light" or
        // "dark" give null.
        relay.setOnSettings { target, brightness, seconds, themeStr, lock ->
            if (target.isEmpty() || target == pairing.pairing) {
                termBrightness = brightness
                if (!isDimmed) setScreenBrightness(activity, brightness)
                appliedTheme = when (themeStr) {
                    "light" -> TerminalColorScheme.light
                    "dark" -> TerminalColorScheme.dark
                    else -> null
                }
                autoDimSeconds = seconds
                // Ein zurückgezogener Sperrbefehl löst die Gerätesperre sofort
                lockDisconnect = lock
                // wake() restarts the dim timer with the new seconds.
                wake()
            }
        }

        relay.connect(pairing.pairing, "terminal", currentDeviceName(context), pairingToken = pairing.pairingToken)
    }

    // Handy ohne Tap to Pay: anmelden, der Station den Grund melden, wieder
    // trennen, und den Fehler anzeigen.
    fun rejectMissingTapToPay(grund: String) {
        // Replaces the registration callbacks: once registered it sends capability false with the
        // reason, then disconnects after 300 ms and stops 300 ms later; a failed registration just
        // stops. The error is shown immediately, whatever the connection does.
        Haptics.warning()
        relay.setOnRegistered { _, _, _ ->
            relay.sendTerminalInfo(capableForTapToPay = false, deviceName = currentDeviceName(context),
                terminalCard = false, terminalKeyboard = false, reason = grund)
            scope.launch { delay(300); relay.sendDisconnect(); delay(300); relay.stop() }
        }
        relay.setOnRegisterFailed { relay.stop() }
        relay.connect(pairing.pairing, "terminal", currentDeviceName(context), pairingToken = pairing.pairingToken)
        registerError = "Dieses Handy kann nicht als Kartenterminal für den Service gekoppelt werden.\n\n$grund"
    }

    /**
     * Cancelling the scope also ends jobs not held in fields, such as a pending disconnect delay
     * or hint timer.
     */
    fun dispose() {
        cooldownTask?.cancel()
        cooldownTask = null
        receiptTimeout?.cancel()
        receiptTimeout = null
        relay.stop()
        dimTask?.cancel()
        dimTask = null
        scope.cancel()
    }
}

/** Sets the window brightness (0.0–1.0) the station chose for this terminal; without an activity nothing happens. */
internal fun setScreenBrightness(activity: Activity?, brightness: Double) {
    // Values are clamped, e.g. 1.4 → 1.0, and the attributes are assigned back so the window
    // applies the change.
    val window = activity?.window ?: return
    val params = window.attributes
    params.screenBrightness = brightness.coerceIn(0.0, 1.0).toFloat()
    window.attributes = params
}
