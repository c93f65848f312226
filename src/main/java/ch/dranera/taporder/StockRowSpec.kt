package ch.dranera.taporder

/**
 * Eine wählbare Zeile der Lagerliste: der Artikel selbst oder eine
 * Untervariante (`isVariant`).
 */
public data class StockRowSpec(val item: MenuItemModel, val isVariant: Boolean)
