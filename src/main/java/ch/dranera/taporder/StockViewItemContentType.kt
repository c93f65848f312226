package ch.dranera.taporder

// Greift auf den Eintrag zu, liefert aber keinen eigenen Inhaltstyp.
fun StockViewItemContentType(items: List<StockRowSpec>) = { i: Int -> items[i]; null }
