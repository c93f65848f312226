package ch.dranera.taporder

/** Anzeige-Daten bei ungenuegendem Bestand eines Artikels. */
data class InsufficientStockInfo(val itemName: String, val available: Int, val requested: Int, val message: String)
