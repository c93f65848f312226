/*
 * A shift participant with role, online status and optional employee and function-entry ids.
 */
package ch.dranera.taporder

data class ShiftMember(
    val id: String,
    val employeeId: Int?,
    val functionEntryId: Int?,
    val name: String,
    val role: String,
    val isOnline: Boolean,
)
