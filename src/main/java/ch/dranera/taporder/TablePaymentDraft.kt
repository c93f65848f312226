/*
 * Holds a settlement draft covering several orders of one table and turns it into a
 * mark_paid_table JSON request. The constructor normalizes inputs once: the table number and order
 * ids pass through TableJSON helpers, the tip is floored at zero, and the redemption lists are
 * capped. The payload getter reads the current field values, and clientRef, a random UUID by
 * default, takes part in equality.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.jsonArrayOf
import ch.dranera.taporder.core.jsonOf
import org.json.JSONObject
import java.util.UUID
import kotlin.math.max

/** Multi-order table settlement. */
class TablePaymentDraft(
    tableNumber: String,
    orderIds: List<Int>,
    paymentMethod: String? = null,
    tip: Double = 0.0,
    bonRedemptions: List<BonRedemptionDraft> = emptyList(),
    walletRedemptions: List<WalletRedemptionDraft> = emptyList(),
    photos: List<PaymentPhotoPayload> = emptyList(),
    val clientRef: String = UUID.randomUUID().toString(),
    val paymentParts: List<PaymentPartDraft>? = null,
) {
    val tableNumber: String = TableJSON.normalizedTableNumber(tableNumber)
    val orderIds: List<Int> = TableJSON.intList(orderIds)
    var paymentMethod: String? = paymentMethod
    /**
     * Negative tips become zero, so -2.0 gives 0.0; like the caps below, this runs only at
     * construction, and later assignments are stored as given.
     */
    var tip: Double = max(0.0, tip)
    var bonRedemptions: List<BonRedemptionDraft> = bonRedemptions.take(10)
    /**
     * Entries at or below 0.001 are dropped before the one-entry cap, so amounts [0.0005, 5.0,
     * 3.0] keep only 5.0.
     */
    var walletRedemptions: List<WalletRedemptionDraft> = walletRedemptions.filter { it.amount > 0.001 }.take(1)
    var photos: List<PaymentPhotoPayload> = photos

    val carriesRedemptions: Boolean get() = bonRedemptions.isNotEmpty() || walletRedemptions.isNotEmpty()

    /**
     * Builds a new JSONObject on every read, so changes to the mutable fields show up in the next
     * payload.
     */
    val payload: JSONObject get() {
        val root = jsonOf(
            "type" to "mark_paid_table",
            "client_ref" to clientRef,
            "table_number" to tableNumber,
            "order_ids" to jsonArrayOf(orderIds),
            "tip" to tip,
        )
        // A null or empty method leaves the key out.
        paymentMethod?.takeIf { it.isNotEmpty() }?.let { root.put("payment_method", it) }
        if (bonRedemptions.isNotEmpty())
            root.put("bon_redemptions", jsonArrayOf(BonRedemptionDraft.payload(bonRedemptions)))
        if (walletRedemptions.isNotEmpty())
            root.put("wallet_redemptions", jsonArrayOf(WalletRedemptionDraft.payload(walletRedemptions)))
        if (photos.isNotEmpty()) {
            root.put("payment_photos", jsonArrayOf(photos.map { jsonOf("kind" to it.kind, "mime" to it.mime, "data_base64" to it.dataBase64) }))
        }
        // Unlike the lists above, a non-null but empty paymentParts still writes an empty array;
        // only null omits the key.
        paymentParts?.let { root.put("payment_parts", jsonArrayOf(PaymentPartDraft.payload(it))) }
        return root
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TablePaymentDraft) return false
        return tableNumber == other.tableNumber && orderIds == other.orderIds &&
            paymentMethod == other.paymentMethod && tip == other.tip &&
            bonRedemptions == other.bonRedemptions &&
            walletRedemptions == other.walletRedemptions &&
            photos == other.photos && clientRef == other.clientRef &&
            paymentParts == other.paymentParts
    }

    /**
     * paymentParts is not hashed, but equal drafts still hash alike because equals compares it in
     * addition.
     */
    override fun hashCode(): Int {
        var result = tableNumber.hashCode()
        result = result * 31 + orderIds.hashCode()
        result = result * 31 + (paymentMethod?.hashCode() ?: 0)
        result = result * 31 + tip.hashCode()
        result = result * 31 + bonRedemptions.hashCode()
        result = result * 31 + walletRedemptions.hashCode()
        result = result * 31 + photos.hashCode()
        result = result * 31 + clientRef.hashCode()
        return result
    }

    // Redemption and photo lists are shown by size only.
    override fun toString(): String =
        "TablePaymentDraft(tableNumber=" + tableNumber + ", orderIds=" + orderIds + ", paymentMethod=" +
            paymentMethod + ", tip=" + tip + ", bonRedemptions=" + bonRedemptions.size + ", walletRedemptions=" +
            walletRedemptions.size + ", photos=" + photos.size + ", clientRef=" + clientRef + ")"
}
