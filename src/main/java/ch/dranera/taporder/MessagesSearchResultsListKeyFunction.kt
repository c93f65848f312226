/*
 * Resolves a list key from an index by passing that index and its item to key.
 */
package ch.dranera.taporder

class MessagesSearchResultsListKeyFunction<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
