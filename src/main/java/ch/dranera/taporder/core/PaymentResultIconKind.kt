/*
 * The two icon variants for a payment result: success and failure.
 */
package ch.dranera.taporder.core

enum class PaymentResultIconKind { success, failure }
