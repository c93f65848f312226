/*
 * Content-type lookup for question threads: every existing thread yields null.
 */
package ch.dranera.taporder

internal class OrderQuestionsListViewType(
    private val items: List<OrderQuestionThread>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let {
      null
    }
}
