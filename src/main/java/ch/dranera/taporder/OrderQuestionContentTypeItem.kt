/*
 * Content-type function for a lazy list that returns null for every index.
 */
package ch.dranera.taporder

private class OrderQuestionContentTypeItem(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
