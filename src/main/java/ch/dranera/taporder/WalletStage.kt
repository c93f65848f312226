/*
 * Lists wallet flow stages: scanning, card choice, new card, amount, paying, done.
 */
package ch.dranera.taporder

enum class WalletStage { scan, card, newCard, amount, paying, done }
