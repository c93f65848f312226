/*
 * Four checkout methods; name and valueOf use these lowercase spellings.
 */
package ch.dranera.taporder

enum class TicketCheckoutMethod { cash, card, twint, other }
