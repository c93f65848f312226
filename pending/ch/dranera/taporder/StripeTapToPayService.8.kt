package ch.dranera.taporder

import android.util.Log
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.TerminalException
import kotlinx.coroutines.delay

class StripeTapToPayService : ConnectionTokenProvider, DiscoveryListener, TapToPayReaderListener,
    TerminalListener, OfflineListener {

    private var isCardLookupRunning: Boolean = false
    private var cardLookupCancelRequested: Boolean = false
    private var cardLookupGeneration: Int = 0
    private var cardLookupCancelable: Cancelable? = null

    /**
     * Liest eine Karte und sucht die zugehörigen Bestellungen. Scheitert das Lesen mit einem
     * SetupIntent, folgt ein zweiter Versuch mit einem PaymentIntent.
     */
    suspend fun lookupCard(): CardLookupResult? {
        // Only one lookup may run at a time; a second call fails without touching the running
        // lookup.
        if (isCardLookupRunning) {
            setCardLookupState(CardLookupState.Failed("Die vorherige Kartensuche läuft noch. Bitte einen Moment warten."))
            return null
        }
        if (state == TapToPayState.Processing || state == TapToPayState.Connecting) {
            setCardLookupState(CardLookupState.Failed("Zahlung läuft noch."))
            return null
        }
        val token = TapToPayContext.shared.getToken()
        if (token.isNullOrEmpty()) {
            setCardLookupState(CardLookupState.Failed(TapToPayError.MissingLoginToken.errorDescription))
            return null
        }

        isCardLookupRunning = true
        cardLookupCancelRequested = false
        cardLookupGeneration += 1
        val generation = cardLookupGeneration
        val previous = state

        setCardLookupHint(null)
        setCardLookupState(CardLookupState.Reading)

        try {
            try {
                ensureConnected()
            } catch (e: Exception) {
                // A cancel during connecting ends in Idle, not in an error message.
                if (isCancellationError(e) || cardLookupCancelRequested) {
                    setCardLookupState(CardLookupState.Idle, generation)
                } else {
                    setCardLookupState(CardLookupState.Failed(humanError(e)), generation)
                }
                return null
            }

            if (cardLookupCancelRequested) {
                setCardLookupState(CardLookupState.Idle, generation)
                return null
            }

            var attachedIntentId: String? = null
            var attachedIsSetup = false
            return try {
                // 1. SetupIntent (Lesephase ohne Betrag)
                var start = startCardLookup(token, forcePayment = false)
                attachedIntentId = start.intentId
                attachedIsSetup = start.isSetup

                if (cardLookupCancelRequested) throw cancellationError()

                try {
                    readCardForLookup(start)
                } catch (e: Exception) {
                    // 2. Fallback: zweiter Versuch mit Betrag, wenn das Lesen mit dem SetupIntent scheitert
                    if (!start.isSetup || isCancellationError(e) || cardLookupCancelRequested) throw e
                    val msg = (e as? TerminalException)?.errorMessage ?: e.message
                    Log.i("StripeTerminal", "[CardLookup] Kartenprüfung nicht möglich ($msg) – zweiter Versuch mit Betragsanzeige.")
                    // The setup intent is cancelled in the backend before the payment intent is
                    // created, so it is not left open.
                    cancelCardLookupIntent(token, start.intentId, isSetup = true)
                    setCardLookupHint("Mit dem Handy bezahlt? Bitte Karte oder Handy noch einmal anhalten.")
                    delay(2200)
                    if (cardLookupCancelRequested) throw cancellationError()
                    start = startCardLookup(token, forcePayment = true)
                    // The tracked intent is replaced before the second read, so the catch below
                    // cancels the payment intent and not the already cancelled setup intent.
                    attachedIntentId = start.intentId
                    attachedIsSetup = start.isSetup
                    readCardForLookup(start)
                }
                setCardLookupHint(null)

                setCardLookupState(CardLookupState.Searching, generation)
                val result = matchCardLookup(token, start.intentId, start.isSetup)

                if (cardLookupCancelRequested) {
                    setCardLookupState(CardLookupState.Idle, generation)
                    return null
                }
                setCardLookupState(CardLookupState.Result(result.orders), generation)
                result
            } catch (e: Exception) {
                // Angehängten Intent im Backend wieder abbrechen.
                attachedIntentId?.let { cancelCardLookupIntent(token, it, attachedIsSetup) }
                setCardLookupHint(null)
                if (isCancellationError(e) || cardLookupCancelRequested) {
                    setCardLookupState(CardLookupState.Idle, generation)
                } else {
                    setCardLookupState(CardLookupState.Failed(humanError(e)), generation)
                }
                null
            }
        } finally {
            isCardLookupRunning = false
            // This runs on every exit, including the early returns, so the flag is cleared and the
            // state from before the lookup is restored.
            restoreStateAfterCardLookup(previous)
        }
    }

    /**
     * A lookup that resetCardLookup has superseded has a stale generation, so its late state
     * updates are dropped and cannot overwrite the newer Idle or Result state.
     */
    private fun setCardLookupState(newState: CardLookupState, generation: Int) {
        if (generation != cardLookupGeneration) return
        setCardLookupState(newState)
    }

    fun cancelCardLookup() {
        if (!isCardLookupRunning) return
        cardLookupCancelRequested = true
        cardLookupCancelable?.let { handle ->
            cardLookupCancelable = null
            handle.cancel(object : Callback {
                override fun onSuccess() {}

                override fun onFailure(e: TerminalException) {}
            })
        }
    }

    fun resetCardLookup() {
        // The generation is bumped before cancelling so that whatever the running lookup reports
        // afterwards is ignored and the Idle state set below is kept.
        cardLookupGeneration += 1
        cancelCardLookup()
        setCardLookupHint(null)
        setCardLookupState(CardLookupState.Idle)
    }
}
