/*
 * Describes a room table's uid, number, seat count, position and subtype.
 */
package ch.dranera.taporder

data class RoomTableModel(
  val uid: String,
  val number: String,
  val seats: Int,
  val x: Double,
  val y: Double,
  val subtype: String,
) {
  /**
   * id is an alias that always returns uid.
   */
  val id: String get() = uid
}
