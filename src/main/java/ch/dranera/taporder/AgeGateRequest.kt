package ch.dranera.taporder

import java.util.UUID

/** Modell einer Altersprüfungs-Anfrage. */
data class AgeGateRequest(
    val level: Int,
    val lines: List<String>,
    val method: String? = null,
    val id: UUID = UUID.randomUUID()
)
