/*
 * Holds a created sale's url, sale token and on-device collection flag.
 */
package ch.dranera.taporder

data class SaleCreateResult(
  val url: String,
  val saleToken: String,
  val collectOnDevice: Boolean,
)
