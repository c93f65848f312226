/*
 * Bundles held seats, rejections, an optional error and two flags, each defaulting to empty, null
 * or false.
 */
package ch.dranera.taporder

data class SaleHoldResult(
    val held: Set<String> = emptySet(),
    val rejected: List<SaleHoldRejection> = emptyList(),
    val error: String? = null,
    val superseded: Boolean = false,
    val unsupported: Boolean = false,
)
