/*
 * Pairs a seat string with a label and a reason in one immutable value.
 */
package ch.dranera.taporder

data class SaleHoldRejection(
    val seat: String,
    val label: String,
    val reason: String,
)
