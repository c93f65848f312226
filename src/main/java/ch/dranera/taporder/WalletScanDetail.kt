/*
 * Holds one titled value, with an optional subtitle, as plain data.
 */
package ch.dranera.taporder

data class WalletScanDetail(
    val title: String,
    val subtitle: String? = null,
    val value: String
)
