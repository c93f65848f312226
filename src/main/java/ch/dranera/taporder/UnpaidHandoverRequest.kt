/*
 * Holds an unpaid order's number, optional table label and confirm action, and builds the prompt
 * text.
 */
package ch.dranera.taporder

/**
 * Bestätigungsanfrage beim Servieren einer noch unbezahlten Bestellung.
 */
data class UnpaidHandoverRequest(
    val orderNumber: Int,
    val tableLabel: String?,
    val perform: () -> Unit
) {
    val message: String
        get() {
            // A null or blank label adds no suffix; "4" gives " (4)".
            val tableSuffix = tableLabel?.trim()?.let { t ->
                if (t.isNotEmpty()) " ($t)" else ""
            } ?: ""
            return "Bestellung #$orderNumber$tableSuffix ist noch nicht bezahlt. Sie wird jetzt an den Tisch gebracht – dort wird kassiert."
        }
}
