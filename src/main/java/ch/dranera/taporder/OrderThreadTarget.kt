/*
 * Identifies an order thread target; its id simply returns orderId.
 */
package ch.dranera.taporder

internal data class OrderThreadTarget(
    val orderId: Int
) {
    val id: Int
        get() = orderId
}
