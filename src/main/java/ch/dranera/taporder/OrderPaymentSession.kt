/*
 * Tracks the mutable progress of paying an order: state, tips, split counts, redemptions and the
 * employee claim on it. isLockedFor and hasProgress derive decisions from these fields, and empty
 * hands out a new default session.
 */
package ch.dranera.taporder

import java.util.Date

data class OrderPaymentSession(
    var state: State = State.none,
    var accumulatedTip: Double = 0.0,
    var splitMode: String? = null,
    var splitPaidPersons: Int = 0,
    var splitTotalPersons: Int = 0,
    var step: String? = null,
    var pendingMethod: String? = null,
    var bonRedemptions: List<BonRedemptionDraft> = emptyList(),
    var walletRedemptions: List<WalletRedemptionDraft> = emptyList(),
    var paymentParts: List<PaymentPartDraft> = emptyList(),
    var claimedBy: Int? = null,
    var claimedByName: String? = null,
    var claimedAt: Date? = null,
    var claimAgeSeconds: Int? = null,
    var claimIsStale: Boolean = true,
) {
    enum class State(val rawValue: String) {
        none("none"), inProgress("in_progress"), paid("paid");

        companion object {
            fun fromRaw(raw: String): State? = entries.firstOrNull { it.rawValue == raw }
            /**
             * Null and unknown server values both fall back to none, so reading the state never
             * fails.
             */
            fun fromServerValue(serverValue: String?): State = fromRaw(serverValue ?: "none") ?: none
        }
    }

    /**
     * A claim locks the session only while it isn't stale; then everyone but the owner is locked
     * out, a null employee included, so owner 5 blocks employee 7 but not 5.
     */
    fun isLockedFor(employeeId: Int?): Boolean {
        val owner = claimedBy ?: return false
        if (claimIsStale) return false
        return employeeId == null || owner != employeeId
    }

    val hasProgress: Boolean
        get() = state == State.inProgress && (
            accumulatedTip > 0.0 ||
                splitPaidPersons > 0 ||
                pendingMethod != null ||
                bonRedemptions.isNotEmpty() ||
                walletRedemptions.isNotEmpty()
            )

    companion object {
        // A fresh instance each time, since sessions are mutable
        val empty: OrderPaymentSession
            get() = OrderPaymentSession()
    }
}
