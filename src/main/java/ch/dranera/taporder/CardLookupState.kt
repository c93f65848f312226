/*
 * Each lookup stage is one subclass; only Result and Failed carry data, the orders found or a
 * message.
 */
package ch.dranera.taporder

/** The read-and-search card lookup flow. */
sealed class CardLookupState {
    data object Idle : CardLookupState()
    data object Reading : CardLookupState()
    data object Searching : CardLookupState()
    data class Result(val orders: List<CardLookupOrder>) : CardLookupState()
    data class Failed(val message: String) : CardLookupState()
}
