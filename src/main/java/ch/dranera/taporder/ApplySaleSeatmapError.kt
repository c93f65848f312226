/*
 * Marks the sale seat map load as finished and failed, and sets a fixed German error message.
 */
package ch.dranera.taporder

internal class ApplySaleSeatmapError(
    private val service: TicketWebSocketService,
) {
    operator fun invoke() {
        service.saleSeatmapLoading = false
        service.saleSeatmapError = "Sitzplan konnte nicht geladen werden."
    }
}
