/*
 * Holds a room plan's optional id and name, its tables and parsed raw data.
 */
package ch.dranera.taporder

data class RoomPlanModel(
  val id: Int?,
  val name: String?,
  val tables: List<RoomTableModel>,
  val rawData: RoomPlanData?,
)
