/*
 * Enumerates the two checkout flow routes, table and payment.
 */
package ch.dranera.taporder

enum class CheckoutFlowRoute { table, payment }
