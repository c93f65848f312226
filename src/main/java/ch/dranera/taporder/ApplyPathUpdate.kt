/*
 * Passes the given availability flag to the service's path-update handler.
 */
package ch.dranera.taporder

suspend fun applyPathUpdate(service: LoginWebSocketService, available: Boolean) {
    service.handlePathUpdate(available)
}
