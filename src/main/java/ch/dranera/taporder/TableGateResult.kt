package ch.dranera.taporder

/**
 * Ergebnis einer Tisch-/Bestell-Lookup.
 */
data class TableGateResult(
    val tableId: String,
    val unpaidOrder: ServerOrderModel?,
    var failed: Boolean = false,
)
