package ch.dranera.taporder

/**
 * Idle and Submitting are singletons; only Submitted and Failed carry data.
 */
sealed class OrderSubmitState {
    object Idle : OrderSubmitState()
    object Submitting : OrderSubmitState()
    /** [clientRef] tells apart the orders queued offline (all with order id 0). */
    data class Submitted(val orderId: Int, val clientRef: String? = null) : OrderSubmitState()
    data class Failed(val message: String) : OrderSubmitState()
}
