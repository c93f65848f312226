/*
 * Maps raw card brand, wallet and table identifiers from a card lookup to display labels,
 * returning null where no label should be shown.
 */
package ch.dranera.taporder

object CardLookupLabels {
    fun brand(raw: String?): String? {
        val token = raw?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        // Brands not listed get their first letter capitalised, e.g. "maestro" becomes "Maestro",
        // while "unknown" yields null.
        return when (token) {
            "visa" -> "Visa"
            "mastercard" -> "Mastercard"
            "amex", "american_express" -> "American Express"
            "diners", "diners_club" -> "Diners Club"
            "jcb" -> "JCB"
            "discover" -> "Discover"
            "unionpay" -> "UnionPay"
            "unknown" -> null
            else -> token.replaceFirstChar { it.uppercase() }
        }
    }

    fun wallet(raw: String?): String? {
        val kind = raw?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        return when (kind) {
            "google_pay" -> "Google Pay"
            "apple_pay" -> "Apple Pay"
            "samsung_pay" -> "Samsung Pay"
            else -> null
        }
    }

    fun table(tableId: String): String {
        // A pickup-number label takes precedence; otherwise "9999" becomes "Theke" and any other
        // id becomes "Tisch" plus the id.
        PickupNumber.label(tableId)?.let { return it }
        if (tableId == "9999") return "Theke"
        return "Tisch $tableId"
    }
}
