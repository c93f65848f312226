/*
 * After 15 seconds, persists each alert answer still held in flushedAlertAnswers for the batch
 * ids.
 */
package ch.dranera.taporder

import kotlinx.coroutines.delay

suspend fun persistFlushedAlerts(service: LoginWebSocketService, batchAlertIds: List<Int>) {
    delay(15_000)

    for (id in batchAlertIds) {
        val message = service.flushedAlertAnswers.remove(id) ?: continue
        service.persistOrder(message)
    }
}
