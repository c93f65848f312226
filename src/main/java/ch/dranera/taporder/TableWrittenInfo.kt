package ch.dranera.taporder

/**
 * Angaben zum eben angeschriebenen Tisch. `orderId == 0` = nur lokal gepuffert.
 */
data class TableWrittenInfo(
    val tableNumber: String,
    val tableDisplay: String,
    val orderId: Int,
    val orderTotal: Double,
) {
    /**
     * Derived from orderId on each read, so no separate flag is stored.
     */
    val queuedOffline: Boolean get() = orderId == 0
}
