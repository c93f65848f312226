package ch.dranera.taporder

/** Ergebnis einer Verfügbarkeitsprüfung für eine Abholnummer. */
data class PickupCheckResult(
    val number: Int,
    val available: Boolean,
    val code: String?,
    val blockingOrderId: Int?,
    val message: String?,
)
