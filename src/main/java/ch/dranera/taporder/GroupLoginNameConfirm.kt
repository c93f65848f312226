package ch.dranera.taporder

import java.util.Date
import java.util.UUID

/// One group-login name confirmation.
data class GroupLoginNameConfirm(
    val token: String,
    /// Stable role code.
    val role: String,
    /// Human-readable role label; [displayRole] falls back to the code when it is
    /// null or empty.
    var roleLabel: String? = null,
    val eventId: Int,
    /// The name as entered.
    val enteredName: String,
    val candidates: List<Candidate>,
    /// Identity of this confirmation.
    val id: UUID = UUID.randomUUID(),
) {
    /// Human role label for display, with the stable code as fallback.
    val displayRole: String
        get() = roleLabel?.takeIf { it.isNotEmpty() } ?: role

    /// One member the entered name may refer to.
    data class Candidate(
        val id: String,
        val displayName: String,
        val lastLoginAt: Date?,
    )
}
