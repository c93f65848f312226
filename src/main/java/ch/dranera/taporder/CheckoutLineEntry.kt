/*
 * Pairs a cart line with a separately held quantity value.
 */
package ch.dranera.taporder

data class CheckoutLineEntry(val line: CartLine, val qty: Int)
