/*
 * Gives each outbox entry's list key by calling key with its index and the entry.
 */
package ch.dranera.taporder

internal class OrderQuestionThreadViewOutboxKey(
    private val key: (Int, Any) -> Any,
    private val items: List<OrderThreadOutboxEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
