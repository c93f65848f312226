package ch.dranera.taporder

import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.PaymentIntent
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StripeTapToPayService : ConnectionTokenProvider,
    DiscoveryListener, TapToPayReaderListener, TerminalListener, OfflineListener {
    private var isPaymentRunning = false
    private var lastCardPaymentIntentId: String? = null
    private var lastCardReference: String? = null
    private var prewarmTask: Job? = null
    // Vorgewärmter Zahlvorgang, gültig nur für Betrag und Referenz, für die er erzeugt wurde.
    private var warmIntentTask: Job? = null
    private var warmedCents = 0
    private var warmedIntent: PaymentIntent? = null
    private var warmedReference: String? = null
    private var warmedSecret: String? = null
    // Läuft auf dem Main-Thread; ein Fehler in einem Kind-Job bricht die übrigen nicht ab.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /// Stellt die Betriebsbereitschaft aktiv her.
    fun setupNow() {
        // An explicit setup lifts the block that stops background connection.
        setupDeclined = false
        configureTerminalIfNeeded()
        TapToPayLocation.shared.prepare()
        // Never start a second connection attempt while one is running or a payment is in
        // progress.
        if (state == TapToPayState.Processing || state == TapToPayState.Connecting) { return }
        if (isConnectedForCurrentLogin()) {
            connectedReaderName = "Tap to Pay"
            state = TapToPayState.Ready
            return
        }
        scope.launch {
            state = TapToPayState.Connecting
            try {
                ensureConnected()
            } catch (e: Exception) {
                configProgress = null
                state = TapToPayState.Failed(humanError(e))
            }
        }
    }

    /// Bereitet den Zahlungsvorgang vor: Der Standort wird vorbereitet,
    /// und ohne Verbindung beginnt still der Verbindungsaufbau.
    fun prepareForPayment() {
        TapToPayLocation.shared.prepare()
        // Ein zuvor vorgewärmter Zahlvorgang darf nie für eine andere Bestellung verwendet werden.
        verwirfVorgewaermtenZahlvorgang()
        lastCardPaymentIntentId = null
        lastCardReference = null
        val connected = isConnectedForCurrentLogin()
        if (state is TapToPayState.Success || state is TapToPayState.Failed) {
            lastMessage = null
            configProgress = null
            // Nur raus aus dem Abschlussbildschirm — ohne Verbindung ist das Ziel
            // ehrlich „Start“, nicht ein vorgetäuschtes „Bereit“.
            state = if (connected) TapToPayState.Ready else TapToPayState.Idle
        }
        prewarmConnectionIfNeeded()
    }

    /// Erzeugt die Zahlungsabsicht (Payment Intent) für Betrag und Referenz vorab im Hintergrund.
    fun prewarmPaymentIntent(amount: Double, reference: String) {
        // Rounds rather than truncates: 19.99 * 100 gives 1998.9999999999998, which becomes 1999,
        // not 1998.
        val cents = (amount * 100).roundToInt()
        if (cents <= 0) return
        // Für denselben Betrag und dieselbe Referenz liegt bereits ein vorgewärmter
        // Zahlvorgang bereit oder wird gerade erzeugt.
        if (
            warmedCents == cents && warmedReference == reference &&
            (warmedSecret != null || warmIntentTask != null)
        ) { return }
        if (state == TapToPayState.Processing || isPaymentRunning) { return }
        val ctx = TapToPayContext.shared
        if (ctx.token.isNullOrEmpty()) { return }
        // Ein früher vorbereiteter Zahlvorgang wird für den neuen Betrag verworfen.
        warmIntentTask?.cancel()
        warmedIntent = null
        warmedSecret = null
        // Set before launching, so the duplicate check above already matches while the task is
        // still running.
        warmedCents = cents
        warmedReference = reference
        // Started lazily so warmIntentTask is assigned before the body runs. With Main.immediate
        // the body could otherwise finish at once, and the check in finally would then miss this
        // job.
        warmIntentTask = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val secret = createRemotePaymentIntent(cents, reference)
                // After the suspension, a newer prewarm or a discard may have changed the target.
                // A secret for an old amount or reference is dropped.
                if (warmedCents != cents || warmedReference != reference) { return@launch }
                warmedSecret = secret
                val retrievedIntent = try {
                    retrievePaymentIntent(secret)
                } catch (error: Exception) {
                    // Ohne abgerufenes Objekt bleibt zumindest der Geheimwert vorgewärmt.
                    null
                }
                // Check again after the second suspension, for the same reason.
                if (
                    retrievedIntent != null &&
                    warmedCents == cents &&
                    warmedReference == reference
                ) {
                    warmedIntent = retrievedIntent
                }
            } catch (error: Exception) {
                // Ein Hintergrundfehler wird verworfen; der vorgewärmte Stand wird zurückgesetzt.
                if (warmedCents == cents && warmedReference == reference) {
                    warmedSecret = null
                    warmedCents = 0
                    warmedReference = null
                }
            } finally {
                // Clear the field only if it still points to this job. A newer prewarm may already
                // have replaced it, and clearing that reference would lose the newer task.
                if (warmIntentTask === coroutineContext[Job]) { warmIntentTask = null }
            }
        }
        warmIntentTask?.start()
    }

    private fun verwirfVorgewaermtenZahlvorgang() {
        warmIntentTask?.cancel()
        warmIntentTask = null
        warmedIntent = null
        warmedSecret = null
        // Zero never matches the duplicate check, because prewarming only runs for positive cents.
        warmedCents = 0
        warmedReference = null
    }

    /// Baut die Bereitschaft des Geräts im Hintergrund auf.
    /// Ein laufender oder abgebrochener Einrichtungsversuch darf dabei nicht wiederholt werden.
    fun prewarmConnectionIfNeeded() {
        if (state == TapToPayState.Processing || setupDeclined) { return }
        if (prewarmTask?.isActive == true) { return }
        // Ohne initialisiertes Terminal wird zuerst nur die Konfiguration angestossen.
        if (!Terminal.isInitialized()) {
            configureTerminalIfNeeded()
            return
        }
        // Ohne Verbindung wird sie im Hintergrund aufgebaut; bereits verbunden wird nur
        // der „Bereit“-Status gesetzt.
        if (!isConnectedForCurrentLogin()) {
            prewarmTask = scope.launch {
                try {
                    try {
                        ensureConnected()
                    } catch (e: Exception) {
                        // Fall back to Idle only if no payment has started and no connection came
                        // up in the meantime. Unlike setupNow, no failure is shown.
                        if (state != TapToPayState.Processing && !isConnectedForCurrentLogin()) {
                            configProgress = null
                            state = TapToPayState.Idle
                        }
                    }
                } finally {
                    // Cleared so that a later call can try again.
                    prewarmTask = null
                }
            }
            return
        }
        connectedReaderName = "Tap to Pay"
        if (state != TapToPayState.Processing) { state = TapToPayState.Ready }
    }

}
