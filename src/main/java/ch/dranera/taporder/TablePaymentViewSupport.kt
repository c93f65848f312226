/*
 * Reads and writes a table-wide payment marker kept in a session's step string, either
 * "table_progress" alone or "table_progress:<credit>". tableProgressStep builds the marker and
 * tableProgressCredit parses the credit back. carryFromSession turns a marked session into a
 * TablePaymentCarry, which singleResumeBlockedHint uses to stop a single order from resuming table
 * progress. hasSingleProgress answers the reverse question for unmarked sessions.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.fmt2

object TablePaymentViewSupport {
    const val TABLE_PROGRESS_STEP = "table_progress"

    /**
     * The prefix test has no colon, so both the bare marker and the credit form match; a null step
     * becomes empty and gives false.
     */
    fun isTableProgress(p: OrderPaymentSession): Boolean {
        val step = p.step.orEmpty()
        return step.startsWith(TABLE_PROGRESS_STEP)
    }

    fun tableProgressCredit(p: OrderPaymentSession): Double {
        val step = p.step ?: return 0.0
        if (!step.startsWith("$TABLE_PROGRESS_STEP:")) return 0.0
        // For example, "table_progress:12.50" yields 12.5, while "table_progress:abc" or a credit
        // of 0.0005 yields 0.0.
        return step.removePrefix("$TABLE_PROGRESS_STEP:").toDoubleOrNull()
            ?.takeIf { it > 0.001 }
            ?: 0.0
    }

    /**
     * A credit at or below 0.001 gives the bare marker, which tableProgressCredit reads back as
     * 0.0.
     */
    fun tableProgressStep(credit: Double): String =
        if (credit > 0.001) "$TABLE_PROGRESS_STEP:${fmt2(credit)}" else TABLE_PROGRESS_STEP

    fun carryFromSession(p: OrderPaymentSession): TablePaymentCarry? {
        if (!isTableProgress(p)) return null
        // Negative tips clamp to 0, and a pendingMethod of "bon" or "wallet" is not carried as
        // method.
        return TablePaymentCarry(
            tip = maxOf(0.0, p.accumulatedTip),
            credit = tableProgressCredit(p),
            method = p.pendingMethod?.takeIf { it != "bon" && it != "wallet" },
            bons = p.bonRedemptions,
            wallet = p.walletRedemptions.firstOrNull(),
            parts = p.paymentParts,
        )
    }

    /**
     * Eine Einzelorder darf keinen Zwischenstand einer Sammelzahlung ihres Tisches
     * übernehmen – einzeln kassiert wäre er nicht angerechnet. Gibt
     * den Hinweis zurück, oder null wenn kein Sammel-Stand im Weg ist.
     */
    fun singleResumeBlockedHint(order: ServerOrderModel): String? {
        val carry = carryFromSession(order.payment) ?: return null
        // A table marker with no money in its carry does not block the order.
        if (!carry.hasMoney) return null
        val us = LoginWebSocketService.tableNumber(order.tableId.orEmpty())
        return "Für Tisch $us läuft eine Sammelzahlung: ${carry.summary()}. " +
            "Dieser Zwischenstand gehört zum ganzen Tisch, nicht zu dieser Bestellung " +
            "– einzeln kassiert würde er nicht angerechnet.\n\n" +
            "Bitte über «Tische» › Tisch $us › «Alles bezahlen» fortsetzen."
    }

    /**
     * A table-marked session never counts here, even with tips or redemptions.
     */
    fun hasSingleProgress(p: OrderPaymentSession): Boolean {
        if (isTableProgress(p)) return false
        if (p.splitPaidPersons > 0) return true
        if (p.bonRedemptions.isNotEmpty() || p.walletRedemptions.isNotEmpty()) return true
        if (p.accumulatedTip > 0.001) return true
        val step = p.step
        if (step != null) {
            // A step such as "bons_removed:3.00" counts as progress only when its amount parses
            // and exceeds 0.001.
            for (pfx in listOf("bons_removed:", "wallet_removed:")) {
                if (step.startsWith(pfx)) {
                    val v = step.removePrefix(pfx).toDoubleOrNull()
                    if (v != null && v > 0.001) return true
                }
            }
        }
        return false
    }
}
