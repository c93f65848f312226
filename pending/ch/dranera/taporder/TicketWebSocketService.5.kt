package ch.dranera.taporder

import ch.dranera.taporder.core.jsonArrayOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TicketWebSocketService {

    // ─────────────── Sale-Hold: die Plätze des Verkaufs zum Zahlen reservieren ───────────────

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var saleHoldSessionRef: String? = null
    /** Wird bei jedem Hold-Aufruf und jeder Freigabe erhöht; nur der zuletzt
     *  begonnene Aufruf darf sein Ergebnis übernehmen. */
    private var saleHoldGeneration: Long = 0L
    /** Wird bei jeder Freigabe erhöht; ein Aufruf, der unter einer älteren
     *  Epoche begann, darf nichts mehr halten. */
    private var saleHoldReleaseEpoch: Long = 0L
    /** Zählt das lokale Zurücksetzen des Hold-Bildes. */
    private var saleHoldVersion: Long = 0L
    private val saleHoldMutex = kotlinx.coroutines.sync.Mutex()
    /** Token eines geparkten Holds. */
    private var parkedSaleHoldToken: String? = null
    private var saleHoldRefreshTask: Job? = null

    suspend fun holdSaleSeats(
        keys: Set<String>,
        sessionRef: String?,
    ): SaleHoldResult {
        // Both counters are read before waiting on the mutex, so a newer hold call or a release
        // that happens during the wait marks this call stale.
        val generation = ++saleHoldGeneration
        val releaseEpoch = saleHoldReleaseEpoch
        return saleHoldMutex.withLock {
            // inzwischen ersetzt oder freigegeben
            if (generation != saleHoldGeneration || releaseEpoch != saleHoldReleaseEpoch)
                return@withLock SaleHoldResult(stale = true)
            val login = TapToPayContext.shared.token
            if (login.isNullOrEmpty())
                return@withLock SaleHoldResult(message = "Nicht angemeldet.")
            // The 100-seat limit is checked locally before any request is sent.
            if (keys.size > 100)
                return@withLock SaleHoldResult(message = "Höchstens 100 Plätze je Verkauf.")
            val carry = requestHoldToken
            // With no seats and no token there is nothing to hold or carry over, so no request is
            // made.
            if (keys.isEmpty() && carry == null)
                return@withLock SaleHoldResult()
            val params = buildList {
                add("action" to "hold")
                add("seats" to jsonArrayOf(keys.toList()).toString())
                if (!sessionRef.isNullOrEmpty()) add("session" to sessionRef)
                carry?.let { add("hold_token" to it) }
            }
            performHoldRequest(login, params, sessionRef, releaseEpoch)
        }
    }

    /** Hold aufgeben: lokal verwerfen und die Freigabe senden. */
    fun releaseSaleHold() {
        // Both counters are raised before the local reset, so hold or refresh calls already
        // running or waiting drop their result.
        saleHoldGeneration++ // nachlaufende Antworten verlieren ihr Recht
        saleHoldReleaseEpoch++ // laufende holdSaleSeats werden verworfen
        val token = saleHoldToken
        clearSaleHoldLocally()
        if (token != null) fireRelease(token)
    }

    /** In-Memory zurücksetzen, ohne eine Freigabe zu senden. */
    internal fun clearSaleHoldLocally() {
        stopSaleHoldRefresh()
        if (saleHoldToken != null) saleHoldToken = null
        if (saleHoldSeats.isNotEmpty()) saleHoldSeats = emptySet()
        saleHoldSessionRef = null
        saleHoldVersion++
    }

    /** Lokal zurücksetzen und das bisherige Token parken. */
    internal fun parkSaleHold() {
        val token = saleHoldToken
        clearSaleHoldLocally()
        // The parked token is kept but never released from here.
        if (token != null) parkedSaleHoldToken = token
    }

    /** Beendet die Refresh-Schleife. */
    internal fun stopSaleHoldRefresh() {
        saleHoldRefreshTask?.cancel()
        saleHoldRefreshTask = null
    }

    /** Startet die 60-s-Refresh-Schleife, falls sie nicht schon läuft. */
    internal fun ensureSaleHoldRefresh() {
        val running = saleHoldRefreshTask
        // At most one refresh loop runs at a time.
        if (running != null && running.isActive) return
        saleHoldRefreshTask = scope.launch {
            while (isActive) {
                // The first refresh comes 60 s after the start. The loop ends once no token is
                // held.
                delay(60_000)
                if (saleHoldToken == null) return@launch
                refreshSaleHoldOnce()
            }
        }
    }

    internal suspend fun refreshSaleHoldOnce() {
        // The epoch is read before locking, so a release during the wait stops this refresh.
        val epoch = saleHoldReleaseEpoch
        saleHoldMutex.withLock {
            val token = saleHoldToken ?: return@withLock
            // abgebrochene Auswahl nicht wiederbeleben
            if (epoch != saleHoldReleaseEpoch) return@withLock
            val login = TapToPayContext.shared.token
            // Without a login the hold is given up instead of refreshed.
            if (login.isNullOrEmpty()) { releaseSaleHold(); return@withLock }
            performHoldRequest(login, buildList {
                add("action" to "refresh")
                add("hold_token" to token)
                add("seats" to jsonArrayOf(saleHoldSeats.toList()).toString())
                saleHoldSessionRef?.let { if (it.isNotEmpty()) add("session" to it) }
            }, saleHoldSessionRef, epoch)
        }
    }

}
