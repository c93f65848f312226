package ch.dranera.taporder

/** A point of the room plan's outline, in plan coordinates. */
data class RoomPlanPoint(val x: Double, val y: Double)
