/*
 * Waits 15 seconds, then reports each batch ref still left in flushedRefs as not accepted in the
 * offline sync report.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay

suspend fun markUnconfirmedRefs(service: LoginWebSocketService, batchRefs: List<String>) {
    delay(15_000)

    for (ref in batchRefs) {
        // Refs already removed from flushedRefs during the wait are skipped.
        val info = service.flushedRefs[ref] ?: continue
        service.flushedRefs.remove(ref)
        service.offlineSyncReport = service.offlineSyncReport + OfflineSyncItem(
            id = ref, kind = info.kind, tableDisplay = info.tableDisplay, price = info.price,
            accepted = false,
            error = "Keine Rueckmeldung vom Server. Bitte in den Bestellungen pruefen, ob der Vorgang angekommen ist."
        )
    }
}
