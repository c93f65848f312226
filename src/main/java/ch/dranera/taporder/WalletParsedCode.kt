/*
 * Holds a wallet code together with its numeric event id.
 */
package ch.dranera.taporder

data class WalletParsedCode(val code: String, val eventId: Int)
