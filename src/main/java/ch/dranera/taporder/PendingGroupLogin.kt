package ch.dranera.taporder

import java.util.UUID

/** Gespeichertes gültiges Gerätelogin, das noch nicht in eine Schicht eingecheckt wurde. */
data class PendingGroupLogin(
    val token: String,
    val role: String,
    var roleLabel: String? = null,
    val eventId: Int,
    val shiftTitle: String?,
    val shiftStart: String?,
    val shiftEnd: String?,
    val id: UUID = UUID.randomUUID(),
) {
    /**
     * Falls back to role when roleLabel is null or empty, so an empty label never shows.
     */
    val displayRole: String get() = roleLabel?.takeIf { it.isNotEmpty() } ?: role
}
