package ch.dranera.taporder

/** Card details and the orders found for one card lookup. */
data class CardLookupResult(
    val last4: String?,
    val brand: String?,
    val wallet: String?,
    val orders: List<CardLookupOrder>
)
