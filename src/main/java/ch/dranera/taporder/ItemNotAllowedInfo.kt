package ch.dranera.taporder

/** Ein nicht erlaubtes Produkt mit Meldung. */
data class ItemNotAllowedInfo(val itemId: Int, val itemName: String, val message: String)
