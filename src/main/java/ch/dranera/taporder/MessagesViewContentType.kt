/*
 * Content-type lookup for message rows: every existing item yields null.
 */
package ch.dranera.taporder

internal class MessagesViewContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let {
      null
    }
}
