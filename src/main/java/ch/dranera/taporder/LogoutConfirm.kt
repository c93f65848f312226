package ch.dranera.taporder

import java.util.UUID

/**
 * Abmelde-Bestaetigung mit der Anzahl offener Eintraege. Das `id` macht
 * zwei Anfragen mit derselben Anzahl unterscheidbar.
 */
class LogoutConfirm(
    val pendingCount: Int,
    val afterLogout: () -> Unit,
    val id: UUID = UUID.randomUUID(),
)
