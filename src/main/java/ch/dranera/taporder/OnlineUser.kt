/*
 * Plain record of a user with name, role and optional numeric ids.
 */
package ch.dranera.taporder

data class OnlineUser(
    val id: String,
    val employeeId: Int?,
    val functionEntryId: Int?,
    val name: String,
    val role: String,
)
