/*
 * Gives each thread message's list key from its index and the message.
 */
package ch.dranera.taporder

internal class OrderQuestionThreadViewKey(
    private val key: (Int, Any) -> Any,
    private val items: List<OrderQuestionMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
