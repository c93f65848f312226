package ch.dranera.taporder

/** Eine Bestellzeile für den Quote. */
data class BonQuoteLine(val index: Int, val itemId: Int, val quantity: Int, val unitPrice: Double?)
