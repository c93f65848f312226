package ch.dranera.taporder

class MessagesSearchResultsListContentTypeFunction<T>(
    private val items: List<T>,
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
