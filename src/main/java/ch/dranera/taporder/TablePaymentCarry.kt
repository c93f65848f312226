/*
 * Holds money already taken for a table and derives whether any exists, the refundable sum and a
 * summary text.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2

// Was fuer einen Tisch bereits kassiert oder angerechnet wurde: Trinkgeld,
// Betrag ohne Positionszuordnung, Bons, Wertkarte sowie Zahlungsanteile
// einzelner Bestellungen.
data class TablePaymentCarry(
    val tip: Double = 0.0,
    val credit: Double = 0.0,
    val method: String? = null,
    val bons: List<BonRedemptionDraft> = emptyList(),
    val wallet: WalletRedemptionDraft? = null,
    val paidByOrder: Map<Int, Double> = emptyMap(),
    val collected: Boolean = false,
    val parts: List<PaymentPartDraft> = emptyList()
) {
    /**
     * Amounts up to 0.001 count as zero so rounding residue is ignored; paidByOrder and parts are
     * not checked.
     */
    val hasMoney: Boolean get() = tip > 0.001 || credit > 0.001 || bons.isNotEmpty() || wallet != null
    /**
     * Negative parts are dropped: credit -5 and tip 2 give 2.
     */
    val refundable: Double get() = maxOf(0.0, credit) + maxOf(0.0, tip)

    /**
     * Yields an empty string when nothing applies.
     */
    fun summary(): String = listOfNotNull(
        if (credit > 0.001) "CHF ${credit.fmt2()} kassiert (ohne Positionszuordnung)" else null,
        if (tip > 0.001) "Trinkgeld CHF ${tip.fmt2()}" else null,
        if (bons.isNotEmpty()) "Bons angerechnet" else null,
        if (wallet != null) "Wertkarte angerechnet" else null
    ).joinToString(", ")
}
