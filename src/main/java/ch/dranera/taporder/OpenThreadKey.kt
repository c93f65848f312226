/*
 * Maps a list index to a key by passing that index and its item to key.
 */
package ch.dranera.taporder

class OpenThreadKey(
    private val key: (index: Int, value: OrderQuestionThread) -> Any,
    private val items: List<OrderQuestionThread>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
