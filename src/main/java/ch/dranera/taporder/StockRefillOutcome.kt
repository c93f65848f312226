package ch.dranera.taporder

/**
 * Ergebnis einer Nachfüll-Bitte – die Nachricht, die der Kellner erhält, damit es
 * nie bei Schweigen bleibt.
 */
public sealed class StockRefillOutcome {
    /** Nachgefüllt; [duplicate] markiert eine bereits gebuchte Nachfüllung. */
    public data class Success(
        val itemId: Int, val targetItemId: Int, val source: String,
        val stock: Int, val stockTotal: Int?, val added: Int, val soldOut: Boolean,
        val duplicate: Boolean,
    ) : StockRefillOutcome()
    /** Vom Server abgelehnt. */
    public data class Rejected(val code: String?, val message: String) : StockRefillOutcome()
    /** Keine Antwort erhalten: Lage ungewiss. */
    public data class NoAnswer(val message: String) : StockRefillOutcome()
}
