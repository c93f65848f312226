/*
 * Pairs a checkout method string with an accompanying hint text.
 */
package ch.dranera.taporder

data class CheckoutLimitedMethod(val method: String, val hint: String)
