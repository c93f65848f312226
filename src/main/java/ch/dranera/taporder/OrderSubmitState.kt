package ch.dranera.taporder

/**
 * Idle and Submitting are singletons; only Submitted and Failed carry data.
 */
sealed class OrderSubmitState {
    object Idle : OrderSubmitState()
    object Submitting : OrderSubmitState()
    data class Submitted(val orderId: Int) : OrderSubmitState()
    data class Failed(val message: String) : OrderSubmitState()
}
