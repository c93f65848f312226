package ch.dranera.taporder

/** Query-Parameter für Bestellungen. */
data class OrdersQuery(
    val eventId: Int,
    val tableId: String?,
    val includeAll: Boolean,
    val pickupOnly: Boolean,
)
