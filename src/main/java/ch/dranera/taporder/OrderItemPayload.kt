/*
 * One order line item to submit; the optional fields can be set after creation.
 */
package ch.dranera.taporder

data class OrderItemPayload(
    val itemId: Int,
    val quantity: Int,
    var notes: String? = null,
    var variantLabel: String? = null,
    var unitPrice: Double? = null,
    var customName: String? = null,
    var customOrderPoint: Int? = null,
)
