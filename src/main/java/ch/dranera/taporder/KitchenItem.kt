/*
 * Holds one kitchen order line with its order, table, prep and payment data, plus mutable
 * employee, price and bon fields set after construction. Derived properties compute pickup status,
 * whether bons apply and the badge text.
 */
package ch.dranera.taporder

import java.util.Date
import java.util.Locale

data class KitchenItem(
    val id: Int,
    val orderId: Int,
    val orderNumber: Int,
    val tableLabel: String?,    // "Nr. …" prefix marks pickup orders
    val itemName: String,
    val parentName: String?,
    val sector: String?,
    val quantity: Int,
    val prepStatus: PrepStatus,
    val isPaid: Boolean,
    val notes: String?,
    val minAge16: Boolean,
    val minAge18: Boolean,
    val isVegan: Boolean,
    val isVegetarian: Boolean,
    val createdAt: Date?,
    val statusSince: Date?,
    val baseSeconds: Int,
    val eventId: Int,
    var employeeName: String? = null,
    var employeeId: Int? = null,
    var employeeAccount: String? = null,
    var isGuest: Boolean = false,
    var notesArePerItem: Boolean = false,
    var unitPrice: Double = 0.0,
    var paymentMethod: String? = null,
    var bons: List<OrderBonInfo> = emptyList(),
    var bonAmount: Double = 0.0,
    var depositLabel: String? = null
) {
    val isPickup: Boolean get() = tableLabel?.startsWith("Nr. ") == true
    /**
     * Amounts up to 0.001 count as no bon, so tiny floating-point leftovers do not show a badge.
     */
    val hasBons: Boolean get() = bons.isNotEmpty() || bonAmount > 0.001
    val bonBadgeText: String get() {
        val first = bons.firstOrNull()
        if (first != null) {
            // With three bons whose first label is "A", the text is "Bon: A +2".
            val more = if (bons.size > 1) " +${bons.size - 1}" else ""
            return "Bon: ${first.label}$more"
        }
        // Without bon entries the amount is shown with Locale.US, so 2.5 becomes "Bon −2.50 CHF"
        // with a decimal point.
        return "Bon −%.2f CHF".format(Locale.US, bonAmount)
    }

    /** Gibt das Konto-Ziel für Rückfragen zurück: employeeAccount oder "emp:<id>" als Fallback. */
    fun getQuestionTarget(): String? = when {
        isGuest -> null                                  // Gäste haben kein Konto-Ziel
        // An empty account string is skipped, so employeeId 7 yields "emp:7" instead.
        employeeAccount != null && employeeAccount!!.isNotEmpty() -> employeeAccount
        employeeId != null -> "emp:${employeeId}"
        else -> null
    }
}
