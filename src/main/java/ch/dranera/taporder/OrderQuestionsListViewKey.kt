/*
 * Gives each question thread's list key from its index and the thread.
 */
package ch.dranera.taporder

internal class OrderQuestionsListViewKey(
    private val key: (Int, Any) -> Any,
    private val items: List<OrderQuestionThread>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
