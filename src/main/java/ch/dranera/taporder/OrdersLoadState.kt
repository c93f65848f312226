/*
 * Orders loading status; only Failed carries data, its error message.
 */
package ch.dranera.taporder

sealed class OrdersLoadState {
    object Idle : OrdersLoadState()
    object Loading : OrdersLoadState()
    object Loaded : OrdersLoadState()
    data class Failed(val message: String) : OrdersLoadState()
}
