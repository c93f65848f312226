/*
 * Holds one order as the server reports it, with the items, payment, wallet, deposit and card
 * details for that order. The computed properties turn these raw fields into amounts and status
 * flags. isCancelled feeds isUnpaid, and isUnpaid feeds isEditable. collectedUnits adds up the
 * items, and the tip comes from the payment session. Amount checks treat anything at or below
 * 0.001 as zero.
 */
package ch.dranera.taporder

import java.util.Date

data class ServerOrderModel(
    val id: Int,
    val eventId: Int,
    val employeeId: Int?,
    val employeeName: String?,
    var employeeAccount: String? = null,
    val tableId: String?,
    val sector: String?,
    val price: Double,
    val status: String,
    val notes: String?,
    val createdAt: Date?,
    var ageSeconds: Int? = null,
    val paidAt: Date?,
    val preparedAt: Date?,
    val deliveredAt: Date?,
    var items: List<ServerOrderItem>,
    var cancelledAt: Date? = null,
    var cancelledByName: String? = null,
    var payment: OrderPaymentSession = OrderPaymentSession.empty,
    // Sale / Bon payment summary
    var paymentMethod: String? = null,
    var bonAmount: Double = 0.0,
    var bons: List<OrderBonInfo> = emptyList(),
    var cardLast4: String? = null,
    var cardBrand: String? = null,
    var cardWallet: String? = null,
    var saleRole: String? = null,
    var paidByName: String? = null,
    var paidByRole: String? = null,
    var ageCheck: OrderAgeCheck? = null,
    var depositAmount: Double = 0.0,
    var depositReturnedAmount: Double = 0.0,
    // Wallet sale fields (payment_method == "wallet")
    var walletAmount: Double = 0.0,
    var walletCodeShort: String? = null,
    var walletHolderName: String? = null,
    var tip: Double = 0.0,
    var paymentDetails: OrderPaymentDetails? = null,
    var walletBalanceBefore: Double? = null,
    var walletBalanceAfter: Double? = null,
    var walletTableShared: Boolean = false,
    var cardCharged: Double? = null,
    var cardRefunded: Double = 0.0,
    // Online-payment screenshots.
    var paymentPhotoBeforePath: String? = null,
    var paymentPhotoAfterPath: String? = null
) {
    // True when a wallet amount above the threshold is recorded or when the payment method string
    // is "wallet", so a wallet sale can count even with a zero amount.
    val hasWallet: Boolean
        get() = walletAmount > 0.001 || paymentMethod == "wallet"

    /** Guest orders are labelled as "Gast", not with the employee name. */
    val isGuest: Boolean
        get() = GuestOrderLabel.isGuest(saleRole, employeeAccount, employeeName)

    val creatorDisplayName: String?
        get() = if (isGuest) "Gast" else employeeName

    val isPaidOnline: Boolean
        get() = PaymentMethodLabel.isOnline(paymentMethod)

    // Remaining not covered by bon or wallet
    val restAmount: Double
        get() = maxOf(0.0, price - bonAmount - walletAmount)

    // Either a cancellation timestamp or the status string is enough to mark the order as
    // cancelled.
    val isCancelled: Boolean
        get() = cancelledAt != null || status == "cancelled"

    // Clamped at zero, so returning more than was charged never goes negative: a deposit of 5.0
    // with 7.0 returned gives 0.0.
    val depositOpenAmount: Double
        get() = maxOf(0.0, depositAmount - depositReturnedAmount)

    val hasDeposit: Boolean
        get() = depositAmount > 0.001

    // Only the bon is subtracted here, unlike restAmount. A price of 20 with a bon of 5 and a
    // wallet of 10 gives 15, while restAmount gives 5.
    val netAmount: Double
        get() = maxOf(0.0, price - bonAmount)

    val hasBons: Boolean
        get() = !bons.isEmpty() || bonAmount > 0.001

    // Masked card number, e.g. "•••• 1234"; null when no last digits are known
    val cardLabel: String?
        get() {
            // Trimming means a last4 made only of whitespace gives no label.
            val last4 = cardLast4?.trim()
            return if (!last4.isNullOrEmpty()) "\u2022\u2022\u2022\u2022 $last4" else null
        }

    // The data-class copy keeps every other field and leaves this instance's items unchanged.
    fun withItems(newItems: List<ServerOrderItem>): ServerOrderModel {
        return copy(items = newItems)
    }

    val isUnpaid: Boolean
        get() = paidAt == null && status != "paid" && !isCancelled

    // An empty item list gives 0.
    val collectedUnits: Int
        get() = items.sumOf { it.paidQuantity }

    // Any collected unit or any accumulated tip above the threshold blocks editing, even while the
    // order is still unpaid.
    val isEditable: Boolean
        get() = isUnpaid && collectedUnits == 0 && payment.accumulatedTip <= 0.001
}
