/*
 * Sealed menu-load states; only the failure state carries data, a message.
 */
package ch.dranera.taporder

sealed class MenuLoadState {
  object Idle : MenuLoadState()
  object Loading : MenuLoadState()
  object Loaded : MenuLoadState()
  data class Failed(val message: String) : MenuLoadState()
}
