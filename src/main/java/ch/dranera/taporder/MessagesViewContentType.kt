package ch.dranera.taporder

internal class MessagesViewContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Always null, so every row shares one content type.
     */
    override fun invoke(p1: Int): Any? = items[p1]?.let {
      null
    }
}
