/*
 * Enumerates six checkout overview methods, from cash through wallet.
 */
package ch.dranera.taporder

enum class CheckoutOverviewMethod { cash, card, twint, other, bon, wallet }
