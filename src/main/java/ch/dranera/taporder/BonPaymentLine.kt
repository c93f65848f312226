package ch.dranera.taporder

import java.util.UUID

/** Eine Zeile im Bon-Bezahl-Flow. */
data class BonPaymentLine(
    /** UUID-Identitaet der Zeile. */
    val id: UUID,
    val itemId: Int,
    val name: String,
    val quantity: Int,
    val unitPrice: Double,
)
