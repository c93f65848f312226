/*
 * Content-type lookup for outbox rows: any existing entry maps to null.
 */
package ch.dranera.taporder

internal class OrderQuestionThreadViewOutboxType(
    private val items: List<OrderThreadOutboxEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let {
      null
    }
}
