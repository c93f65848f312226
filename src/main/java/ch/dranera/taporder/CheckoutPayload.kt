/*
 * Checkout request built from item quantities keyed by UUID, plus payment options.
 */
package ch.dranera.taporder

import java.util.UUID

data class CheckoutPayload(
    val selection: Map<UUID, Int>,
    var fixedAmount: Double? = null,
    var isSplitPayment: Boolean = false,
    var splitLabel: String? = null,
    var splitProgress: String? = null,
    var allowBons: Boolean = false,
    val id: UUID = UUID.randomUUID()
)
