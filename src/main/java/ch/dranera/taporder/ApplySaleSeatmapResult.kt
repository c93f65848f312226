/*
 * Applies a parsed seat map result to the service. Loading ends in both cases. A map clears the
 * error, and a missing map sets one.
 */
package ch.dranera.taporder

internal class ApplySaleSeatmapResult(
    private val service: TicketWebSocketService,
    private val result: TicketWebSocketService.ParsedSaleSeatmap,
) {
    operator fun invoke() {
        service.saleSeatmapLoading = false
        val map = result.map
        if (map != null) {
            // The map passes through service.overlayOwnHold before it is stored.
            service.saleSeatmap = service.overlayOwnHold(map)
            service.saleSeatmapError = null
        } else {
            // Without a parsed error, the same fixed message as ApplySaleSeatmapError is used.
            service.saleSeatmapError = result.error ?: "Sitzplan konnte nicht geladen werden."
        }
    }
}
