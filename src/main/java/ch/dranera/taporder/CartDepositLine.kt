/*
 * Represents one deposit entry in the cart; id mirrors typeId, and label comes from
 * DepositLabel.cartLabel using quantity and name.
 */
package ch.dranera.taporder

data class CartDepositLine(
    val typeId: Int,
    val name: String,
    val quantity: Int,
    val amount: Double
) {
    val id: Int get() = typeId

    val label: String
        get() = DepositLabel.cartLabel(quantity, name)
}
