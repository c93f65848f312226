package ch.dranera.taporder

/** One corner of the room contour, in plan coordinates. */
data class RoomPlanPoint(val x: Double, val y: Double)
