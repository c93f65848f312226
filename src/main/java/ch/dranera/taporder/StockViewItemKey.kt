/*
 * Turns an index-and-row key function into an index-only key lambda.
 */
package ch.dranera.taporder

fun StockViewItemKey(
    items: List<StockRowSpec>,
    key: (Int, StockRowSpec) -> Any,
) = { i: Int -> key(i, items[i]) }
