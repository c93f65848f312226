package ch.dranera.taporder

internal class OrderQuestionThreadViewOutboxKey(
    private val key: (Int, Any) -> Any,
    private val items: List<OrderThreadOutboxEntry>,
) : (Int) -> Any? {
    /**
     * Passes both index and outbox entry to the key lambda; an out-of-range index throws.
     */
    override fun invoke(p1: Int): Any? = key(p1, items[p1])
}
