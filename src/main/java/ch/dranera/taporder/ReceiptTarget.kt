package ch.dranera.taporder

/**
 * Identifies the order whose digital receipt is to be shown.
 */
data class ReceiptTarget(val id: Int)
