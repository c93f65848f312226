/*
 * Reports a sale collection outcome with optional error, message, masked email and saved flag.
 */
package ch.dranera.taporder

data class SaleCollectResult(
  val success: Boolean,
  val error: String? = null,
  val message: String? = null,
  val emailMasked: String? = null,
  val saved: Boolean = false,
)
