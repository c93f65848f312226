/*
 * Resolves a key from an index by calling key with that index and its item.
 */
package ch.dranera.taporder

class MessagesSearchResultsListSecondKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
