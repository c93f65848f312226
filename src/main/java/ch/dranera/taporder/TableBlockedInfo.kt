package ch.dranera.taporder

/**
 * Tisch ist belegt.
 */
data class TableBlockedInfo(
    val blockingOrderId: Int,
    val claimedByName: String?,
    val message: String,
)
