/*
 * Describes one seat's id, position, size, rotation and display label.
 */
package ch.dranera.taporder

data class RoomPlanSeat(
  val id: String,
  val x: Double,
  val y: Double,
  val width: Double,
  val height: Double,
  val rotation: Double,
  val label: String,
)
