package ch.dranera.taporder

/**
 * Order-level notes are separate from the notes on each item.
 */
data class OrderPayload(
    val items: List<OrderItemPayload>,
    val notes: String?,
)
