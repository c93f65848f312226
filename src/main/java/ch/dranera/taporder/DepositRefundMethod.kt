/*
 * Defines the ways a deposit return can be settled, and gives each one display text, an icon name
 * and a color. Raw values come in through parse or parseList. These run the input through
 * DepositJSON.trimmedOrNil, lowercase it and then match rawValue exactly.
 */
package ch.dranera.taporder

import androidx.compose.ui.graphics.Color
import ch.dranera.taporder.core.systemBlue
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemTeal

/**
 * Method used to settle a deposit return / cancellation.
 */
enum class DepositRefundMethod(val rawValue: String) {
    cash("cash"),
    wallet("wallet"),
    bon("bon"),
    card("card");

    val title: String
        get() = when (this) {
            cash -> "Bar auszahlen"
            wallet -> "Auf Wertkarte gutschreiben"
            bon -> "Depot-Gutschein"
            card -> "Auf Karte zurückerstatten"
        }

    val shortTitle: String
        get() = when (this) {
            cash -> "Bar"
            wallet -> "Wertkarte"
            bon -> "Gutschein"
            card -> "Karte"
        }

    /** SF Symbol name. */
    val icon: String
        get() = when (this) {
            cash -> "banknote"
            wallet -> "creditcard.fill"
            bon -> "ticket.fill"
            card -> "wave.3.right.circle.fill"
        }

    val color: Color
        get() = when (this) {
            cash -> Color.systemGreen
            wallet -> Color.systemTeal
            bon -> Color.systemOrange
            card -> Color.systemBlue
        }

    /**
     * Only cash and bon qualify; wallet and card return false.
     */
    val isCancellable: Boolean
        get() = this == cash || this == bon

    companion object {
        val allCases: List<DepositRefundMethod> get() = values().toList()

        /**
         * The match is case-sensitive, so "Cash" returns null here, which is why parse lowercases
         * the input first.
         */
        fun fromRaw(raw: String): DepositRefundMethod? = entries.firstOrNull { it.rawValue == raw }

        /** Parse a refund-method string; returns null for unknown values. */
        fun parse(raw: Any?): DepositRefundMethod? =
            DepositJSON.trimmedOrNil(raw)?.lowercase()?.let(::fromRaw)

        /** Parse a JSON array of refund-method strings, dropping unknown values. */
        fun parseList(raw: Any?): List<DepositRefundMethod> {
            // Unknown entries drop out through mapNotNull and duplicates collapse into the set. A
            // null from depositAnyListOrNull becomes an empty list.
            val set = depositAnyListOrNull(raw).orEmpty().mapNotNull { parse(it) }.toSet()
            // The result follows declaration order, not input order, so ["card","cash","card"]
            // becomes [cash, card].
            return allCases.filter { it in set }
        }
    }
}
