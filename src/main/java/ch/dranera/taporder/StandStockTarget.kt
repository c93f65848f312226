package ch.dranera.taporder

import java.util.UUID

/** Lager-Ziel für ein Item; [id] ist standardmäßig eine zufällige UUID. */
data class StandStockTarget(
    val item: StandItemModel,
    val mode: StandStockMode,
    val id: String = UUID.randomUUID().toString(),
)
