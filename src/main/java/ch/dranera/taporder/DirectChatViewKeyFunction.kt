/*
 * Turns an (index, message) key function into an index-only key lookup over items.
 */
package ch.dranera.taporder

class DirectChatViewKeyFunction(
    private val key: (Int, ChatMessageModel) -> Any,
    private val items: List<ChatMessageModel>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
