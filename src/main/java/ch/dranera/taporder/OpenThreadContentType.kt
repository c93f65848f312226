/*
 * Yields null as the content type for every index, after indexing items.
 */
package ch.dranera.taporder

class OpenThreadContentType(private val items: List<OrderQuestionThread>) : (Int) -> String? {

    override fun invoke(index: Int): String? {
        // An index outside items throws IndexOutOfBoundsException here.
        items[index]
        return null
    }
}
