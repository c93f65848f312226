/*
 * Removes one item from every stand-layout page that holds it, one page at a time. It sends
 * unplace commands through the service and polls the service's layout and command state until no
 * page holds the item, a page fails twice, or a 25-second deadline passes. unplaceEverywhere runs
 * one coroutine per item and cancels any earlier run for the same item. run returns null on
 * success or a message for the user, after which the command state is reset and done receives that
 * result.
 */
package ch.dranera.taporder

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Nimmt einen Artikel von allen Theken-Seiten, auf denen er liegt, bis der Server
 * bestätigt hat oder die Bestätigung ausbleibt (mit Timeout).
 */
object StandUnplaceRunner {
    /**
     * SupervisorJob keeps a failing run from cancelling the runs for other items.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the newest job per item id; an entry is removed only by the job that stored it.
     */
    private val jobs = mutableMapOf<Int, Job>()

    fun unplaceEverywhere(
        itemId: Int,
        service: LoginWebSocketService,
        fallbackPageId: Int? = null,
        waitForFreshLayout: Boolean = false,
        done: ((String?) -> Unit)? = null
    ) {
        jobs[itemId]?.cancel()
        lateinit var job: Job
        // LAZY start ensures the job is stored in jobs before its body can run; with
        // Main.immediate the body could otherwise compare jobs[itemId] before the assignment.
        job = scope.launch(start = CoroutineStart.LAZY) {
            val result = run(itemId, fallbackPageId, waitForFreshLayout, service)
            // A run cancelled after its last suspension leaves the newer run's entry, the command
            // state and the callback alone.
            if (!isActive) return@launch
            if (jobs[itemId] === job) jobs.remove(itemId)
            service.resetStandLayoutCommandState()
            done?.invoke(result)
        }
        jobs[itemId] = job
        job.start()
    }

    private suspend fun run(
        itemId: Int,
        fallbackPageId: Int?,
        waitForFreshLayout: Boolean,
        service: LoginWebSocketService
    ): String? {
        val timeoutMs = 25_000L
        val deadline = System.currentTimeMillis() + timeoutMs
        val timeoutMessage = "Keine Rückmeldung vom Server – der Artikel liegt evtl. noch auf einer Seite. Bitte im Layout-Editor prüfen."

        // Waits up to 5 s for any layout, or 10 s for one that knows the item; in fresh mode an
        // unknown item ends with null.
        if (service.standLayout == null || waitForFreshLayout) {
            if (!service.standLayoutCommandState.isWorking) {
                service.loadStandLayout()
            }
            val waitUntil = System.currentTimeMillis() +
                if (waitForFreshLayout) 10_000L else 5_000L
            while (System.currentTimeMillis() < waitUntil) {
                val cur = service.standLayout
                if (cur != null && (!waitForFreshLayout || cur.knows(itemId))) break
                delay(250)
            }
            if (waitForFreshLayout) {
                val cur = service.standLayout
                if (cur == null || !cur.knows(itemId)) return null
            }
        }

        val attemptsPerPage = mutableMapOf<Int, Int>()
        val reloadedForPage = mutableSetOf<Int>()
        var fallback = fallbackPageId
        var pendingClientRef: String? = null
        /** Nach Warten auf den Server unverändert erneut auswerten (ohne neuen Sende-Versuch). */
        var skipSend = false
        var lastNonBlockingError: String? = null

        while (true) {
            if (!skipSend) {
                if (System.currentTimeMillis() >= deadline) {
                    return lastNonBlockingError ?: timeoutMessage
                }
                if (service.standLayoutCommandState.isWorking) {
                    delay(250)
                    continue
                }

                val layout = service.standLayout
                val pageId = if (layout != null) {
                    // No page holding the item means it is fully removed, so null signals success.
                    layout.pageIdsHolding(itemId).firstOrNull() ?: return null
                } else {
                    // Without a layout, the fallback page is tried once; the next pass returns the
                    // last error.
                    val fb = fallback ?: return lastNonBlockingError
                    fallback = null
                    fb
                }

                val attempts = attemptsPerPage[pageId] ?: 0
                if (attempts >= 2) {
                    val pageName = service.standLayout?.page(pageId)?.name ?: "Seite"
                    return if (lastNonBlockingError != null) {
                        "Nicht von «$pageName» genommen: $lastNonBlockingError"
                    } else {
                        "Der Artikel konnte nicht von «$pageName» genommen werden."
                    }
                }
                // Before a second send, the layout is reloaded once in case the first removal
                // succeeded but the layout was stale. Example for page 7: send (0→1), still
                // listed, reload and wait, send (1→2), still listed, then the error message.
                if (attempts == 1 && pageId !in reloadedForPage) {
                    reloadedForPage.add(pageId)
                    if (!service.standLayoutCommandState.isWorking) {
                        service.loadStandLayout()
                    }
                    delay(900)
                    continue
                }
                attemptsPerPage[pageId] = attempts + 1
                val ref = UUID.randomUUID().toString()
                pendingClientRef = ref
                if (!service.unplaceStandItem(itemId, pageId, ref)) {
                    val state = service.standLayoutCommandState
                    if (state is StandLayoutCommandState.Failed) {
                        return state.message
                    }
                    // A refused send without Failed state restores the count so it is not charged
                    // as an attempt.
                    attemptsPerPage[pageId] = attempts
                    delay(250)
                    continue
                }
            }

            val state = service.standLayoutCommandState
            // While our own command is working, polling continues without resending; skipSend
            // bypasses the deadline check above, so the deadline is checked here.
            if (state is StandLayoutCommandState.Working && state.clientRef == pendingClientRef) {
                if (System.currentTimeMillis() >= deadline) {
                    return timeoutMessage
                }
                delay(150)
                skipSend = true
                continue
            }
            skipSend = false
            val current = service.standLayoutCommandState
            if (current is StandLayoutCommandState.Failed) {
                // A failure is only remembered; the loop rereads the layout to see whether the
                // item is still placed.
                lastNonBlockingError = current.message
            }

            if (service.standLayout == null) return lastNonBlockingError
        }
    }
}
