package ch.dranera.taporder

import kotlinx.coroutines.delay

/**
 * Ruft den Bearbeiten-Handler nach einer kurzen Verzoegerung mit der Bestellung auf.
 */
internal suspend fun openTablesDetailEditHandler(
    handler: (ServerOrderModel) -> Unit,
    order: ServerOrderModel,
) {
    // Waits 350 ms first; if the coroutine is cancelled during the wait, the handler is never
    // called.
    delay(350)
    handler(order)
}
