package ch.dranera.taporder

class DirectChatViewContentTypeFunction(
    private val items: List<ChatMessageModel>,
) : (Int) -> Any? {
    /**
     * This always returns null, but an index out of range still throws from List.get.
     */
    override fun invoke(index: Int): Any? {
        // The item is only read; no content type is supplied.
        items[index]
        return null
    }
}
