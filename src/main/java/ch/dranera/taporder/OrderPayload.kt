package ch.dranera.taporder

/**
 * Order-level notes are separate from the notes on each item.
 */
data class OrderPayload(
    val items: List<OrderItemPayload>,
    val notes: String?,
)

/**
 * The cart as submit payload: one entry per line (a variant carries its own name as variant
 * label, the unit price is the item's price) and the lines' notes merged into the order notes as
 * "Titel: Notiz", one per line; null when no line has notes.
 */
fun orderPayload(cart: List<CartLine>): OrderPayload {
    val items = cart.map { line ->
        val note = line.notes.trim()
        OrderItemPayload(
            itemId = line.item.id,
            quantity = line.quantity,
            notes = note.ifEmpty { null },
            variantLabel = if (line.parentName != null) line.item.displayName else null,
            unitPrice = line.item.price,
        )
    }
    val merged = cart
        .filter { it.notes.trim().isNotEmpty() }
        .joinToString("\n") { "${it.displayTitle}: ${it.notes.trim()}" }
    return OrderPayload(items, merged.ifEmpty { null })
}
