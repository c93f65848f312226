package ch.dranera.taporder

internal class OrderQuestionThreadViewOutboxType(
    private val items: List<OrderThreadOutboxEntry>,
) : (Int) -> Any? {
    /**
     * Always null, so every outbox entry shares one content type.
     */
    override fun invoke(p1: Int): Any? = items[p1]?.let {
      null
    }
}
