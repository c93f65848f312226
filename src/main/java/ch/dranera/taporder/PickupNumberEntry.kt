package ch.dranera.taporder

/** Schlüssel mit zugehöriger Nummer. */
data class PickupNumberEntry(val key: String, val n: Int)
