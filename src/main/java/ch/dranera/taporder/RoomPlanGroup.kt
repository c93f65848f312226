/*
 * Holds a group id with an optional color, prefix and suffix.
 */
package ch.dranera.taporder

data class RoomPlanGroup(
    val id: String,
    val color: String?,
    val prefix: String?,
    val suffix: String?,
)
