package ch.dranera.taporder

/**
 * Tisch hat sich geändert.
 */
data class TableChangedInfo(
    val tableNumber: String,
    val orderIdsNow: List<Int>,
    val message: String,
)
