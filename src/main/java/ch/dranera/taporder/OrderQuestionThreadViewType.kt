/*
 * Content-type lookup for thread messages: each existing message yields null.
 */
package ch.dranera.taporder

internal class OrderQuestionThreadViewType(
    private val items: List<OrderQuestionMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let {
      null
    }
}
